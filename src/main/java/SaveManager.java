/*
 * Keeps a 21-byte save buffer in a static array, stored as record 1 of a named RMS record store.
 * open creates the store with a default record when opening fails; load and save copy between the
 * buffer and that record; getSlot and setSlot access single bytes. open must come before load,
 * save or close.
 */
import javax.microedition.rms.RecordStore;

public final class SaveManager
{
	private RecordStore store;	
	private String storeName= "Klax_RMS";
	private static byte saveData[] = new byte[20+1];	

    private static String log = "";

    public final void open ()
    {
    	log = "";
    	try {
    	// With false, opening a missing store throws, which leads to the create branch.
    	store = RecordStore.openRecordStore(storeName, false);
    	}
    	catch (Exception e){
    		log+="1";
    		System.out.println(" Creating new record store ");
    		try {
    		store = RecordStore.openRecordStore(storeName, true);
    		resetData ();
    		// The first record added to a new store gets ID 1, which save and load rely on.
    		store.addRecord(saveData, 0, saveData.length);
    		}
    		catch (Exception ex) {
    		log+="2";
    		System.out.println(" Error creating new record store "+ex);
    		ex.printStackTrace();
    		}
    		
    	}
    }
    
    
    
    private static void resetData ()
    {
	    // Clears all but the last 4 bytes, which keep their values, then sets byte 6 to 10.
	    for (int i= 0; i< saveData.length-4; i++)
	    	saveData[i] = 0;
	    saveData[6] = 10;	
    }
    
    public final void close ()
    {
 try {
       store.closeRecordStore();   
    }
    catch (Exception ee) {
    System.out.println(" Error closing record store "+ee);
    ee.printStackTrace();
    }    	
    }
    
    public static byte getSlot(byte n)
    {
    return saveData[n];    
    }
    
    public static void setSlot(byte n, byte v)
    {
    // An n of -1 fills every byte with v.
    if (n==-1)
    for (int i=0; i< saveData.length; i++)
    saveData[i] = v; 
    else
    saveData[n] = v;    
    }
  
   
 
   public final void save()
    {
    
    try {
    store.setRecord(1, saveData, 0, saveData.length);
    }
    catch (Exception e) {
    System.out.println(" Error adding record in record store "+e);
    e.printStackTrace();
    }    	
    }
   
   
   
   
   
     public final void load()
    {
    
    try {
    store.getRecord(1, saveData, 0);   
    }
    catch (Exception e) {
    System.out.println(" Error getting record from record store "+e);
    e.printStackTrace();
    }    	
    }   
   
/**
 * Little-endian: 0x01020304 becomes {4, 3, 2, 1}; bytesToInt reverses this, and masking with 0xFF
 * stops the sign of a byte from spreading into higher bits.
 */
public static byte[]  intToBytes(int num)
{
byte[] retVal = new byte[4];

retVal[0] = (byte)(num & 0xFF);
retVal[1] = (byte) ((num>>>8) & 0xFF);
retVal[2] = (byte) ((num>>>16) & 0xFF);
retVal[3] = (byte)((num>>>24) & 0xFF);

return retVal;
}

public static int bytesToInt(byte b0, byte b1, byte b2, byte b3)
{
int retVal = 0;
retVal+= (b3 & 0xFF) << 24;
retVal+= (b2 & 0xFF) << 16;
retVal+= (b1 & 0xFF) << 8;
retVal+= (b0 & 0xFF);

return retVal;
}

}
