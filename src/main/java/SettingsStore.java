/*
 * Keeps application settings in static fields and persists them in two record stores. The user ID
 * store holds a hash-checked copy of the user id and a flags byte. The properties store holds a
 * record that starts with a checksum written three times, followed by a versioned stream of
 * preferences, hash-prefixed strings, transformed key/value entries and trailing blocks gated by
 * version. load reads both stores once, and a failed parse deletes the properties store and falls
 * back to the backup id. save deletes and rewrites both stores, always as version 8.
 * useDevStoreIfPresent only changes which properties store name load and save use, so it must run
 * before them to take effect.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class SettingsStore
{
  // ===================================================================
  // SettingsStore Module
  // Loads and saves application settings and the user profile in record stores.
  // ===================================================================

  // Storage record key names
  private static String devStoreName = "propertiesus";   // properties record store (switched to "propertiesdev" when that store exists)
  private static String userStoreName = "UserID"; // user ID record store

  // Integrity checksum of the properties record
  private static int checksum = 0;

  // True if the user ID store contained a record
  private static boolean hasUserRecord = false;

  public static byte httpsMode = 1;
  public static byte vibrateMode = 0;
  public static boolean keyLockEnabled = false;
  public static boolean landscape = false;
  public static boolean touchEnabled = false;
  private static boolean confirmEnabled = true;
  private static byte confirmChoice = 2; // user's explicit confirm preference (0=off, 1=on, 2=default)
  private static boolean autoSave = false;
  private static boolean showHints = true;

  /**
   * Bit 1 is set when the properties record was older than version 8.
   */
  public static byte loadFlags = 0;
  /**
   * Bit 8 tells load that the first string of each entry is stored transformed rather than as a
   * versioned string.
   */
  public static byte saveFlags = 0;
  private static byte legacyFlags = 0; // flags read back from the user ID store

  private static byte fontSize = 0;
  private static byte language = 3;
  public static byte volumeLevel = 2;
  public static byte videoQuality = 2;
  public static byte editInPlace = 1;
  public static byte lastTab = 1;
  public static byte lastSlot = 1;
  public static byte textSize = 1;
  public static byte clockFormat = 1;

  private static long timeStampA = 0L;
  private static long timeStampB = 0L;
  public static long timeStampC = 0L;

  public static String userId = ""; // user id (primary)
  public static String backupUserId = ""; // user id (backup copy)
  public static String serverUrl = "127.0.0.1:8280";
  public static String serverMessage = "";
  public static String userAgent = Strings.getString(104).toString();
  public static String mailAddress;
  private static String phoneNumber;
  public static String secondaryAddress;

  private static byte reservedFlags = 0;
  public static boolean loadedOk = false;
  // Raw byte block stored with the settings
  public static byte[] avatarBytes = null;
  public static String homeUrl = "";
  public static byte inputMode = 0;
  public static byte downloadMode = 0;
  public static boolean historyChanged = false;
  public static byte[] stateData = null;
  static int formatVersion=0; //Current version is 8. Any version 1 2 or 3 will be upgraded
  static String[] folderNames = null;
  /**
   * Created lazily by putEntry; maps each key to a StringPair.
   */
  static Hashtable entryTable=null;

  // Reads a string preceded by its hash (from version 2 on); keeps the fallback if the hash does not match
  private static String readVersionedString(DataInputStream inputStream, String fallbackValue) throws IOException
  {
	  String value=null;
	  int hashCode=0;
	  // Version 1 records carry no hash. With formatVersion 0 no hash is read either, so hashCode
	  // stays 0 and a value is accepted only if its own hashCode is 0.
	  if(formatVersion>1){
		  hashCode=inputStream.readInt();
	  }
	  value=inputStream.readUTF();
	  // A hash mismatch keeps the caller's current value, e.g. a damaged serverUrl leaves the
	  // previous serverUrl in place.
	  if((formatVersion==1) || (value!=null && value.hashCode()==hashCode)){
		  return value;
	  }
	  return fallbackValue;
  }

  /**
   * Only switches to the dev store name, never back. listRecordStores returns null when no stores
   * exist, which the loop condition guards.
   */
  static void useDevStoreIfPresent()
  {
    String[] storeNames=RecordStore.listRecordStores();
    for(int i=0;storeNames!=null && i<storeNames.length;i++)
    {
      if(storeNames[i].equals("propertiesdev")){
    	  devStoreName="propertiesdev";
    	  break;
      }
    }
  }

  /**
   * Indices are inclusive; (0, 3) swaps bytes 0 and 3, then 1 and 2, reversing one 4-byte int.
   */
  private static void reverseRange(int i, int j, byte bytes[])
  {
    do
    {
      if(i >= j)
        break;
      byte tmp = bytes[i];
      bytes[i] = bytes[j];
      bytes[j] = tmp;
      i++;
      j--;
    }while(true);
  }

  // The record starts with the checksum stored three times; the value found at least twice
  // must match the hash of the remaining data
  private static void verifyChecksum(DataInputStream inputStream, String dataString)
      throws IOException
  {
    byte header[] = new byte[12];
    inputStream.read(header);
    reverseRange(0, 3, header);
    int value0=Drawing.readIntBE(header, 0);
    reverseRange(4, 7, header);
    int value1=Drawing.readIntBE(header, 4);
    reverseRange(8, 11, header);
    int value2 = Drawing.readIntBE(header, 8);
    // Worked case: copies 5, 7, 5 give 5 and copies 7, 5, 5 give 5; three different values throw,
    // and load's catch then treats the store as corrupt.
    if(value0==value1 || value0==value2)
    {
      checksum = value0;
    }else if(value1==value2){
      checksum = value1;
    }else{
      throw new IOException();
    }
    if(dataString.hashCode()!=checksum){
      throw new IOException();
    }
  }

  static final void load()
  {
	// After one full successful parse, later calls return at once, so in-memory changes are never
	// overwritten by a reload.
	if(loadedOk){
		return;
	}
	// These defaults apply to screens taller than 176 and are overwritten when a record is read.
	if(THJava.app.getCanvas().screenHeight>176){
		textSize = 3;
		keyLockEnabled=true;
	}
    SettingsStore.hasUserRecord = false;
    boolean hasDevStore=false;

    // Open the user store (UserID record store)
    RecordStore recordStore = null;
    try
    {
      // Passing true creates the store if it is absent, so a first run simply finds no records.
      recordStore = RecordStore.openRecordStore(userStoreName, true);
      if(recordStore.getNumRecords() > 0)
      {
        SettingsStore.hasUserRecord = true;
        // Record IDs start at 1, and save writes a single record into a freshly created store.
        DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
        int storedHash = inputStream.readInt();
        String wrapped;
        String unwrapped;
        // The id is stored wrapped in one character on each side; for example "\0abc\0" yields
        // "abc", which is kept only if it is non-empty and matches the stored hash.
        if((wrapped=inputStream.readUTF()).length() > 1 && (unwrapped=wrapped.substring(1, wrapped.length() - 1)) != null && !unwrapped.equals("")&& unwrapped.hashCode()==storedHash){
          SettingsStore.backupUserId = unwrapped;
        }
        // formatVersion still holds what an earlier load or save left (0 on the first call), so
        // this flags byte is read only after version 8 has already been seen.
        if(formatVersion>7){
            legacyFlags = inputStream.readByte();
        }
        inputStream.close();
      }
    }
    catch(Exception e){}
    try
    {
      if(recordStore != null)
        recordStore.closeRecordStore();
    }
    catch(Exception e) { }
    recordStore = null;
    try
    {
      recordStore=RecordStore.openRecordStore(devStoreName, true);
      if(recordStore.getNumRecords() > 0)
      {
    	hasDevStore=true;
		String entryKey;
    	byte[] devRecordData=recordStore.getRecord(1);
        DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(devRecordData));
        // The checksum is checked only when a user record exists. It is computed over the bytes
        // after the 12-byte header as a String, the same way save computes it.
        if(SettingsStore.hasUserRecord)
        {
          byte[] payload = new byte[devRecordData.length - 12];
          System.arraycopy(devRecordData, 12, payload, 0, devRecordData.length - 12);
          verifyChecksum(inputStream, new String(payload));
        }
        int version = inputStream.readInt();
        // Versions above 8 are treated as 0, which the next step parses as an old layout.
        if(version>8){
        	version=0;
        }
        formatVersion = version;
		// Records of versions 1 to 3 mark history and favorites dirty so they get rewritten.
		if(version==1 || version==2 || version==3){
			version=8;
			BrowserStore.historyDirty=true;
			BrowserStore.favoritesDirty=true;
		}
		// Any version up to 7, including 0, is parsed with the version 8 layout, and fields
		// missing from older records are skipped by the formatVersion checks below.
		if(formatVersion<=7){
			version=8;
			loadFlags |= 1;
		}

        if(version==8){
	        if(formatVersion==1){
	          // Version 1 stored a boolean, and true maps to httpsMode 0.
	          if(inputStream.readBoolean()){
	        	  httpsMode = 0;
	          }else{
	        	  httpsMode = 1;
	          }
	        }else{
        	  httpsMode = inputStream.readByte();
	        }
        	keyLockEnabled = inputStream.readBoolean();
        	touchEnabled = inputStream.readBoolean();
	        // This boolean is present only on BlackBerry, matching save, which writes it under the
	        // same condition.
	        if(THJava.isBlackBerry)
	          confirmEnabled = inputStream.readBoolean();
	        autoSave = inputStream.readBoolean();
	        showHints = inputStream.readBoolean();
	        fontSize = inputStream.readByte();
	        language = inputStream.readByte();
	        volumeLevel=inputStream.readByte();
	        if(formatVersion>1){
	          videoQuality = inputStream.readByte();
	        }
	        if(formatVersion>2){
	    	  vibrateMode = inputStream.readByte();
	        }
	        if(formatVersion>2)
	        {
	          editInPlace = inputStream.readByte();
	          // BlackBerry devices with pointer events reset editInPlace to 0 for records older
	          // than version 5.
	          if(THJava.isBlackBerry && THJava.app.getCanvas().hasPointerEvents()&&formatVersion<5){
	        	  editInPlace = 0;
	          }
	        }
        	textSize = inputStream.readByte();
	        timeStampA = inputStream.readLong();
	        timeStampB = inputStream.readLong();
	        timeStampC = inputStream.readLong();
         	// Without a user record the id is a plain versioned string; with one, it uses the same
         	// wrapped, hash-checked form as the user store.
         	if(!SettingsStore.hasUserRecord){
              userId = readVersionedString(inputStream, userId);
	      	}else{
        		int storedHash = inputStream.readInt();
	      		try
		        {
		          String wrapped;
		          String unwrapped;
		          if((wrapped=inputStream.readUTF()).length() > 1 && (unwrapped=wrapped.substring(1, wrapped.length() - 1)) != null && !unwrapped.equals("") && unwrapped.hashCode()==storedHash){
		            userId=unwrapped;
		          }
		        }catch(Exception e){
		        }finally{
	      	  		// Whichever id copy is valid replaces the invalid one. If both are invalid,
	      	  		// the thrown exception reaches the outer catch, which deletes the properties
	      	  		// store.
	      	  		boolean userIdValid=THJava.validateToken(userId);
	      	  		boolean backupIdValid=THJava.validateToken(backupUserId);
	      	  		if(!userIdValid && backupIdValid)
		      	  	{
		            	userId=backupUserId;
		        	}else if(userIdValid && !backupIdValid){
	            		backupUserId=userId;
	            	}else if(!userIdValid & !backupIdValid){
	            		throw new Exception();
	                }
		      	}
	      	}
        	serverUrl = readVersionedString(inputStream, serverUrl);
	      	userAgent = readVersionedString(inputStream, userAgent);
	      	mailAddress = readVersionedString(inputStream, mailAddress);
	      	phoneNumber = readVersionedString(inputStream, phoneNumber);
	      	if(formatVersion>1){
	      	  secondaryAddress = readVersionedString(inputStream, secondaryAddress);
	      	}
	      	// Records before version 2 carry no flags byte, so their flags become 0.
	      	saveFlags = formatVersion>1?inputStream.readByte():0;
	    }else{
	    	BrowserStore.loadFromHistory=false;
	    }
      	// The stamp is present only from version 3 and only when showRetryOption is set, which is
      	// the same condition save uses.
      	if(THJava.showRetryOption && formatVersion>2){
	          Loader2.lastStamp = inputStream.readLong();
	    }
        lastTab = inputStream.readByte();
        lastSlot = inputStream.readByte();
	    // Only bit 0 of the stored byte is kept, and it is OR'd into the existing flags.
	    reservedFlags |= inputStream.readByte()&1;
        int n = inputStream.readInt();
	    entryKey="";
		String firstValue="";
		String[] data=new String[]{"",""};
	    // Each of the n entries is a versioned key followed by two values. A key whose hash fails
	    // falls back to the previous key, so putEntry overwrites that earlier entry.
	    for(int i = 0; i < n; i++)
	    {
	      entryKey = readVersionedString(inputStream, entryKey);
	      for(int j = 0; j < 2; j++)
	      {
	    	  // The second value is always stored transformed; the first is transformed only when
	    	  // saveFlags has bit 8. A transformed value is length-prefixed bytes that
	    	  // Drawing.teaCrypt processes in place, and its return value gives the decoded
	    	  // length.
	    	  if(j != 0 || (saveFlags&8) == 8){
	    		  byte [] content=new byte[inputStream.readInt()];
	    		  inputStream.readFully(content);
	    		  byte[] decoded = new byte[Drawing.teaCrypt(content, 0, content.length, content, 0, false, false)];
	    		  System.arraycopy(content, 0, decoded, 0, decoded.length);
	    		  // Strip the space padding added when saving
	    		  int l = decoded.length - 1;
	              do{
	            	  if(l < 0 || decoded[l] != 32){
	            		  break;
	            	  }
	            	  l--;
	              }while(true);
	              data[j] = new String(decoded, 0, l + 1);
	    	  }else{
	    	      // A failed hash keeps the previous entry's first value, because firstValue
	    	      // carries over between iterations.
	    	      firstValue = readVersionedString(inputStream, firstValue);
	    	      data[j]=new String(firstValue);
	    	  }
	      }
	      putEntry(entryKey, data[0], data[1]);
	    }

	    serverMessage = readVersionedString(inputStream, serverMessage);
        // The avatar block exists from version 6 on. A length of 0 leaves avatarBytes as it was.
        if(formatVersion>5){
        	int l;
        	if((l=inputStream.readInt())>0){
        		avatarBytes=new byte[l];
        		inputStream.read(avatarBytes);
        	}
        	if(THJava.isBlackBerry){
	        	confirmChoice = inputStream.readByte();
        	}
        }
        if(formatVersion>7){
              	clockFormat=inputStream.readByte();
              	homeUrl=readVersionedString(inputStream, homeUrl);
              	inputMode=inputStream.readByte();
              	downloadMode=inputStream.readByte();
              	historyChanged=inputStream.readBoolean();
              	int l;
              	if((l=inputStream.readInt())>0){
              		stateData=new byte[l];
              		inputStream.readFully(stateData);
              	}
        }

        inputStream.close();
        // This is set only after the whole record parsed, so any exception leaves load free to run
        // again.
        loadedOk=true;
      }
    }catch(Exception e){
      // On a parse failure the stored flags are adopted (with bit 1 for old records) and a valid
      // backup id replaces userId. The properties store is then deleted so the next save starts
      // clean. Fields already read before the failure keep their new values.
      if(hasDevStore){
      	if(formatVersion <= 7){
      		legacyFlags |= 1;
      	}
      	saveFlags = legacyFlags;
      	if(THJava.validateToken(backupUserId)){
          userId = backupUserId;
      	}
    	try
    	{
       		RecordStore.deleteRecordStore(devStoreName);
    	}
    	catch(Exception ignored)
    	{
    	}
      }
    }

    // Safely close properties record store
    try
    {
      if(recordStore != null)
        recordStore.closeRecordStore();
    }
    catch(Exception e) { }
  }

  // Serialize all in-memory settings to two record stores:
  //   UserID     — user id backup + save flags
  //   properties — all user preferences and profile fields
  static final void save()
  {
    // Delete and recreate the user ID store with current backup name
    try
    {
      // Deleting first means the recreated store holds a single record with ID 1, which load
      // reads.
      RecordStore.deleteRecordStore(userStoreName);
    }
    catch(Exception e) { }
    RecordStore recordStore = null;

    try
    {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream(512);
      DataOutputStream outputStream = new DataOutputStream(byteStream);
      // Wrap the user id with null delimiters before saving
      if(backupUserId==null){
        backupUserId = "";
      }
      // The hash covers the unwrapped id, matching load's check on the substring.
      String wrappedBackup = (new StringBuffer()).append("").append('\0').append(backupUserId).append('\0').toString();
      outputStream.writeInt(backupUserId.hashCode());
      outputStream.writeUTF(wrappedBackup);
      // Bit 8 is added only further down, so this byte carries bit 8 only from an earlier save.
      outputStream.writeByte(saveFlags);
      outputStream.flush();
      byte userRecord[] = byteStream.toByteArray();
      outputStream.close();
      recordStore = RecordStore.openRecordStore(userStoreName, true);
      recordStore.addRecord(userRecord, 0, userRecord.length);
    }
    catch(Exception e){ }

    try
    {
      if(recordStore != null)
        recordStore.closeRecordStore();
    }
    catch(Exception e) { }

    try
    {
      RecordStore.deleteRecordStore(devStoreName);
    }
    catch(Exception e) { }
    recordStore = null;

    try
    {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream(512);
      DataOutputStream outputStream = new DataOutputStream(byteStream);
      // The version is always written as 8, so every field gated by version is present.
      outputStream.writeInt(8);
      outputStream.writeByte(httpsMode);
      outputStream.writeBoolean(keyLockEnabled);
      outputStream.writeBoolean(touchEnabled);
      if(THJava.isBlackBerry)
      {
        // confirmChoice 2 defers to confirmEnabled, while 0 and 1 force false and true.
        if(confirmChoice!=2){
        	outputStream.writeBoolean(confirmChoice==1);
        }else{
        	outputStream.writeBoolean(confirmEnabled);
        }
      }
      outputStream.writeBoolean(autoSave);
      outputStream.writeBoolean(showHints);
      outputStream.writeByte(fontSize);
      outputStream.writeByte(language);
      outputStream.writeByte(volumeLevel);
      outputStream.writeByte(videoQuality);
      outputStream.writeByte(vibrateMode);
      outputStream.writeByte(editInPlace);
      outputStream.writeByte(textSize);
      outputStream.writeLong(timeStampA);
      outputStream.writeLong(timeStampB);
      outputStream.writeLong(timeStampC);

      // Nulls become "" because hashCode and writeUTF need an object.
      if(userId==null)
        userId = "";
      if(serverUrl==null)
        serverUrl = "";
      if(userAgent==null)
        userAgent = "";
      if(mailAddress==null)
        mailAddress = "";
      if(phoneNumber==null)
        phoneNumber = "";
      if(secondaryAddress==null)
        secondaryAddress = "";
      String wrappedId = (new StringBuffer()).append("").append('\0').append(userId).append('\0').toString();
      outputStream.writeInt(userId.hashCode());
      outputStream.writeUTF(wrappedId);
      outputStream.writeInt(serverUrl.hashCode());
      outputStream.writeUTF(serverUrl);
      outputStream.writeInt(userAgent.hashCode());
      outputStream.writeUTF(userAgent);
      outputStream.writeInt(mailAddress.hashCode());
      outputStream.writeUTF(mailAddress);
      outputStream.writeInt(phoneNumber.hashCode());
      outputStream.writeUTF(phoneNumber);
      if(Loader2.mirrorMailAddress){
      	secondaryAddress=mailAddress;
      }
      outputStream.writeInt(secondaryAddress.hashCode());
      outputStream.writeUTF(secondaryAddress);
      // The entries below are always written transformed, so the flags stored with them carry bit 8.
      saveFlags |= 8;
      outputStream.writeByte(saveFlags);
      // This is written under the same flag load checks, so a change to showRetryOption between
      // runs shifts the fields that follow.
      if(THJava.showRetryOption){
      	outputStream.writeLong(Loader2.lastStamp);
      }
      outputStream.writeByte(lastTab);
      outputStream.writeByte(lastSlot);
      outputStream.writeByte(reservedFlags&1);
      if(entryTable!=null){
          // Hashtable holds no null values, so the count matches the number of entries written.
          outputStream.writeInt(entryTable.size());
          Enumeration enumerator = entryTable.keys();
          while(enumerator.hasMoreElements())
          {
            String key = (String)enumerator.nextElement();
	      	StringPair pair;
            if((pair = (StringPair)entryTable.get(key)) != null)
            {
              // The key is written as hash plus UTF, the form readVersionedString expects.
              outputStream.writeInt(key.hashCode());
              outputStream.writeUTF(key);
              for(int j = 0; j < 2; j++)
              {
                byte encoded[]=BitmapFont.encode(j != 0 ? pair.second : pair.first);
                // Pad with spaces to a multiple of 8 bytes
                if(encoded.length%8!=0){
                	byte[] padded=new byte[encoded.length+8-encoded.length%8];
                	System.arraycopy(encoded, 0, padded, 0, encoded.length);
                	int k = encoded.length;
                	for(int l=0;l<8-encoded.length%8;l++){
                		padded[k++]=0x20;
                	}
                	encoded=padded;
                }
                // Here true selects the saving direction; load passes false to reverse it.
                Drawing.teaCrypt(encoded, 0, encoded.length, encoded, 0, true, false);
                outputStream.writeInt(encoded.length);
                outputStream.write(encoded);
              }
            }
          }
      }else{
          outputStream.writeInt(0);
      }

      // The server message is written for every version, since load reads it unconditionally.
      outputStream.writeInt(serverMessage.hashCode());
      outputStream.writeUTF(serverMessage);
      // A null avatar is written as length 0, and load then reads no bytes.
      if(avatarBytes!=null){
        outputStream.writeInt(avatarBytes.length);
        outputStream.write(avatarBytes);
      }else{
          outputStream.writeInt(0);
      }
      // This byte appears only on BlackBerry, matching load's read after the avatar block.
      if(THJava.isBlackBerry){
          outputStream.writeByte(confirmChoice);
      }
      outputStream.writeByte(clockFormat);
      if(homeUrl==null)
        homeUrl = "";
      outputStream.writeInt(homeUrl.hashCode());
      outputStream.writeUTF(homeUrl);
      outputStream.writeByte(inputMode);
      outputStream.writeByte(downloadMode);
      outputStream.writeBoolean(historyChanged);
      if(stateData!=null){
        outputStream.writeInt(stateData.length);
        outputStream.write(stateData);
      }else{
          outputStream.writeInt(0);
      }
      outputStream.flush();
      int size = byteStream.size();
      byte payload[] = byteStream.toByteArray();
      // The checksum is the String hash of the payload bytes, as load recomputes it over
      // everything after the 12-byte header.
      checksum = (new String(payload)).hashCode();
      // Prefix the data with its checksum stored three times
      byte record[] = new byte[size + 12];
      // The three copies let verifyChecksum accept a majority value if one copy is damaged. load
      // byte-reverses each copy before reading it, so Drawing.writeIntLE and Drawing.readIntBE must
      // agree with that order.
      Drawing.writeIntLE(checksum, record, 0);
      Drawing.writeIntLE(checksum, record, 4);
      Drawing.writeIntLE(checksum, record, 8);
      System.arraycopy(payload, 0, record, 12, size);
      outputStream.close();
      recordStore = RecordStore.openRecordStore(devStoreName, true);
      recordStore.addRecord(record, 0, record.length);

      // The first save after loading an older record rewrites the lists once; setting
      // formatVersion to 8 stops later saves from repeating it.
      if(formatVersion<8&& PageDecoder.history!=null){
    	  BrowserStore.favoritesDirty=true;
    	  BrowserStore.historyDirty=true;
    	  THJava.saveLists();
    	  formatVersion = 8;
	  }
      // Bit 8 was set before the flags were written, so later loads read both strings of an
      // entry in the transformed form.
      if((saveFlags&8)!=8){
    	  saveFlags |= 8;
      }
    }
    catch(Exception e) { }

    // Safely close properties record store
    try
    {
      if(recordStore != null)
        recordStore.closeRecordStore();
    }
    catch(Exception e) { }
  }

  // Update the user agent and save if it changed
  static final void setUserAgent(String s)
  {
    // Writes only on change. A null argument becomes the user agent, and save stores it as "".
    if(userAgent.equals(s))
      return;
    userAgent = s;
    SettingsStore.save();
  }

  // Store the message sent by the server (op 32) with the settings
  static final void setMessage(String s)
  {
    // Null and unchanged messages are ignored to avoid needless rewrites.
    if(s==null || serverMessage.equals(s))
      return;
    serverMessage = s;
    SettingsStore.save();
  }

  // Store a string pair under the given key
  static final void putEntry(String name, String first, String second)
  {
	if(entryTable==null){
		entryTable=new Hashtable();
	}
    // An existing pair under the same key is replaced.
    entryTable.put(name, new StringPair(first, second, (byte)2));
  }

  static final StringPair getEntry(String key)
  {
	if(entryTable==null){
		return null;
	}
	if(!entryTable.containsKey(key)){
		return null;
	}
    return ((StringPair)entryTable.get(key));
  }

  // Check whether a string pair is stored under the given key
  static final boolean hasEntry(String key)
  {
  	if(entryTable==null){
  		return false;
  	}
  	return entryTable.containsKey(key);
  }

}
