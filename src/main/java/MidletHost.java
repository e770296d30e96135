/**
 * An empty public class with no members or behaviour.
 */
public class MidletHost {
}
