/*
 * Wrappers over MIDP record stores that keep each String as the bytes of getBytes() and read it
 * back with new String(bytes), so text round-trips in the platform default encoding; openStore
 * creates a missing store.
 */
import javax.microedition.rms.RecordStore;

/**
 * Record stores whose records hold the text of a String, addressed by record id.
 */
public class RecordStoreUtil
{
	public static RecordStore openStore(String name) throws Exception { return RecordStore.openRecordStore(name, true); }
	public static int recordCount(RecordStore rs) throws Exception { return rs.getNumRecords(); }
	public static void addRecord(RecordStore rs, String text) throws Exception { byte[] b = text.getBytes(); rs.addRecord(b, 0, b.length); }
	public static void setRecord(RecordStore rs, String text, int id) throws Exception { byte[] b = text.getBytes(); rs.setRecord(id, b, 0, b.length); }
	public static String getRecord(RecordStore rs, int id) throws Exception { return new String(rs.getRecord(id)); }
}
