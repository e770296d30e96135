import org.junit.After;

/** The phone each test plays on, switched off after the test. */
public abstract class PhoneTest {
	Phone phone;

	@After
	public void switchOff() throws Exception {
		// A test that fails before making its phone has nothing to stop.
		if (phone != null)
			phone.stop();
	}
}
