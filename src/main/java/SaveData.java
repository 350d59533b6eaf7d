/*
 * Keeps the game's persistent settings and its high-score table, each written with
 * DataOutputStream into one record of its own record store. Saving deletes the whole store and
 * writes a fresh one, and loading reads the first enumerated record in the same field order.
 * loadScores must run before the score-table methods, because it allocates the arrays they index.
 * reset drops those arrays, so loadScores is needed again afterwards. The table size is chosen
 * from the screen height when the object is built.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 *  The class the holds and manipulates the persistent game data.
 */
public class SaveData
{
    private final String storeName = "crazyGame";
    private final String scoreStoreName = "crazyScore";
    private boolean firstRun = true;
    private int language = 0;
    private int bestLevel = 0;
    private int[] highScores;
    private String[] highScoreNames;
    /**
     * Stays 10 for heights of 300 or more and also below 100, because the constructor lowers it
     * only for heights from 100 to 299.
     */
    private int maxEntries = 10; // the number of top score entries
    
    public SaveData()
    {
        // For example, a height of 208 gives 7 entries and a height of 160 gives 5.
        int height = CrazyPong.getInstance().getHeight();
        
        if (height >= 300) { maxEntries = 10; }
        else if (height >= 200) { maxEntries = 7; }
        else if (height >= 140) { maxEntries = 5; }
        else if (height >= 100) { maxEntries = 4; }
    }
    
    /**
     * Store record store to persistent storage.
     * @return true (if success) or false
     */
    public boolean saveState()
    {
        try
        {
            // Deleting first leaves a single record in the store, so loadState's read of the first
            // enumerated record finds this state. A failed delete is ignored, since the store may
            // not exist yet.
            RecordStore.deleteRecordStore(storeName);
        }
        catch (Exception e) {}
        
        try
        {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(stream);
            
            // This field order must match loadState's reads: one boolean, then two ints.
            dataOut.writeBoolean(firstRun);
            dataOut.writeInt(language);
            dataOut.writeInt(bestLevel);
            dataOut.flush();
            
            byte[] bytes = stream.toByteArray();
            store.addRecord(bytes,0, bytes.length);
            store.closeRecordStore();
            dataOut.close();
            stream.close();
            
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    /**
     * Load game data from the record store in persistent storage.
     * @return true if success, false if not
     */
    public boolean loadState()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            
            if (store == null)
            {
                return false;
            }
            
            // Only the first record is read. A missing store or an empty store raises an exception
            // that is caught below and gives false, and fields not yet read keep their current
            // values.
            RecordEnumeration enumeration = store.enumerateRecords(null,null,false); 
            ByteArrayInputStream stream = new ByteArrayInputStream(enumeration.nextRecord());
            DataInputStream dataIn = new DataInputStream(stream);
            
            firstRun = dataIn.readBoolean();
            language = dataIn.readInt();
            bestLevel = dataIn.readInt();
            
            store.closeRecordStore();
            dataIn.close();
            stream.close();
            
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    /**
     * Save high score table
     * @return true if success
     */
    public boolean saveScores()
    {
        if (highScores == null) { return false; }
        
        try
        {
            RecordStore.deleteRecordStore(scoreStoreName);
        }
        catch (Exception e) {}
        
        try
        {
            RecordStore store = RecordStore.openRecordStore(scoreStoreName, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(stream);
            
            // Each entry is an int score followed by a modified-UTF-8 name, in table order, so
            // loadScores must read them back in the same pairs.
            for (int i = 0; i < highScores.length; i++)
            {
                dataOut.writeInt(highScores[i]);
                dataOut.writeUTF(highScoreNames[i]);
            }
            
            dataOut.flush();
            
            byte[] bytes = stream.toByteArray();
            store.addRecord(bytes,0, bytes.length);
            store.closeRecordStore();
            dataOut.close();
            stream.close();
            
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    /**
     * create or load score table from persistent storage
     * @return true if loaded, false if the default table was created
     */
    public boolean loadScores()
    {
        // The arrays are sized from maxEntries only when they are absent, so a table kept from an
        // earlier call is overwritten in place.
        if (highScores == null)
        {
            highScores = new int[maxEntries];
            highScoreNames = new String[maxEntries];
        }
        
        try
        {
            RecordStore store = RecordStore.openRecordStore(scoreStoreName, false);
            
            if (store == null)
            {
                return false;
            }
            
            RecordEnumeration enumeration = store.enumerateRecords(null,null,false); 
            ByteArrayInputStream stream = new ByteArrayInputStream(enumeration.nextRecord());
            DataInputStream dataIn = new DataInputStream(stream);
            
            // Reads exactly highScores.length pairs. A stored table with fewer entries runs out of
            // data, and the default table below is built instead.
            for (int i = 0; i < highScores.length; i++)
            {
                highScores[i] = dataIn.readInt();
                highScoreNames[i] = dataIn.readUTF();
            }
            
            store.closeRecordStore();
            dataIn.close();
            stream.close();
            
            return true;
        }
        catch (Exception e)
        {
            // Builds a default table that descends from index 0: with 5 entries the scores are
            // 1000, 800, 600, 400 and 200, all named CPU. The table is then saved so later loads
            // find it.
            for (int i = 0; i < highScores.length;i++)
            {
                highScores[highScores.length-1-i] = (i+1)*200;
                highScoreNames[i] = "CPU";
            }
            
            saveScores();
            
            return false;
        }
    }
    
    /**
     * delete any saved scores from memory
     */
    public void reset()
    {
        highScoreNames = null;
        highScores = null;
        
        GameUtils.collectGarbage();
    }
    
    public boolean isFirstRun()
    {
       return firstRun;
    }
    
    public void setFirstRun(boolean firstRun)
    {
       this.firstRun = firstRun;
    }
    
    public int getLanguage()
    {
       return language;
    }
    
    /**
     * set the language chosen
     * @param language 
     */
    public void setLanguage(int language)
    {
       this.language = language;
    }
    
    public int getBestLevel()
    {
       return bestLevel;
    }
    
    public void updateBestLevel(int level)
    {
       if (bestLevel < level) { bestLevel = level; }
    }
    
    public int[] getHighScores()
    {
        return highScores;
    }
    
    public String[] getHighScoreNames()
    {
        return highScoreNames;
    }
    
    /**
     * A score qualifies only if it is strictly greater than some entry; equalling the lowest entry
     * is not enough.
     */
    public boolean isHighScore(int score)
    {
        for (int i = 0; i < highScores.length; i++)
        {
            if (score > highScores[i])
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Attempts to insert the score into the high score table with the associated name.
     * @param score the score to be inserted
     * @param name the name attached
     * @return true if succeeded and score saved, or false if the score was not inserted
     */
    public boolean addHighScore(int score, String name)
    {
        int pos = -1;
        
        // Finds the first entry that the score beats; because the table is kept in descending
        // order, that index is its rank.
        for (int i = 0; i < highScores.length; i++)
        {
            if (score > highScores[i])
            {
                pos = i;
                break;
            }
        }
        
        if (pos != -1)
        {
            // Moves the lower entries down one place, working from the bottom up and dropping the
            // last one. For example, inserting 700 into 1000, 800, 600, 400, 200 gives 1000, 800,
            // 700, 600, 400.
            for (int i = highScores.length - 1; i > pos; i--)
            {
                highScores[i] = highScores[i-1];
                highScoreNames[i] = highScoreNames[i-1];
            }
            
            highScores[pos] = score;
            highScoreNames[pos] = name;
            
            saveScores();
            
            return true;
        }
        
        return false;
    }
}
