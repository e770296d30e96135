/*
 * Keeps a best-first table of names and scores for each game mode and persists it as a single
 * record. The constructor fills every slot with the default name and score, then overwrites them
 * from record 1 if the store already has a record. addEntry inserts a score in rank order by
 * shifting worse entries down one place, dropping the last one. save writes every mode back in the
 * same order the constructor reads it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// The Hall of Fame: per game mode, a few names and scores, best first, kept in one record.
public class HighScoreTable {
	private String storeName;
	/**
	 * True ranks bigger scores first; beats turns this into the one comparison that all ranking
	 * uses.
	 */
	private boolean higherFirst;
	private String[][] names;
	private int[][] scores;

	public HighScoreTable(String storeName, String defaultName, int defaultScore,
			int modes, int count, boolean higherFirst) throws Exception {
		this.storeName = storeName;
		this.higherFirst = higherFirst;
		// Rows are modes and columns are places; getCount reads row 0, so at least one mode is
		// needed.
		names = new String[modes][count];
		scores = new int[modes][count];
		for (int mode = 0; mode < modes; mode++)
			for (int i = 0; i < count; i++) {
				names[mode][i] = defaultName;
				scores[mode][i] = defaultScore;
			}

		// Created if missing; with no records yet the defaults above stay in place.
		RecordStore store = RecordStore.openRecordStore(storeName, true);
		try {
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(
						store.getRecord(1)));
				// The read order must match save: for each mode, each place as a UTF name then an
				// int.
				for (int mode = 0; mode < modes; mode++)
					for (int i = 0; i < count; i++) {
						names[mode][i] = in.readUTF();
						scores[mode][i] = in.readInt();
					}
			}
		} finally {
			store.closeRecordStore();
		}
	}

	public int getCount() {
		return scores[0].length;
	}

	public String getName(int mode, int i) {
		return names[mode][i];
	}

	public int getScore(int mode, int i) {
		return scores[mode][i];
	}

	/**
	 * Strict comparison, so a tie never beats: an equal score neither qualifies nor pushes an
	 * entry down.
	 */
	private boolean beats(int score, int other) {
		if (higherFirst)
			return score > other;
		return score < other;
	}

	public boolean qualifies(int mode, int score) {
		return beats(score, scores[mode][getCount() - 1]);
	}

	/**
	 * Four places of 100, higher first: adding 150 lands at place 0; adding 500 then gives 500,
	 * 150, 100, 100; adding 50 fails the first check and changes nothing.
	 */
	public void addEntry(int mode, String name, int score) {
		int i = getCount() - 1;
		if (!beats(score, scores[mode][i]))
			return;
		while (i > 0 && beats(score, scores[mode][i - 1])) {
			names[mode][i] = names[mode][i - 1];
			scores[mode][i] = scores[mode][i - 1];
			i--;
		}
		names[mode][i] = name;
		scores[mode][i] = score;
	}

	public void save() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int mode = 0; mode < scores.length; mode++)
			for (int i = 0; i < getCount(); i++) {
				out.writeUTF(names[mode][i]);
				out.writeInt(scores[mode][i]);
			}
		byte[] data = bytes.toByteArray();
		RecordStore store = RecordStore.openRecordStore(storeName, true);
		try {
			// The first record added to a new store gets ID 1, the ID the constructor reads.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
		} finally {
			store.closeRecordStore();
		}
	}
}
