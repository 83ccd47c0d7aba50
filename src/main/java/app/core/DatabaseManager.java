/*
 * Stores authentication tokens, their managers and a single core endpoint in a local SQLite
 * database, and keeps bitmaps as private app files. One shared instance from getInstance opens a
 * writable database through the nested helper, which creates or migrates the schema before any
 * query runs. Token reads look up each row's manager with getManager, turn the blob columns back
 * into objects through Java serialization, and decode the Base64 key columns into bytes. saveToken
 * does the reverse. Every token read depends on the same column order, so indexes 0 to 14 must
 * match the query column lists.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import app.model.ChallengeData;

import com.bridatra.logintc.model.Manager;
import com.bridatra.logintc.model.Token;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {
	
	public final static String TAG = DatabaseManager.class.getName();
	private Context context;
	/**
	 * Filled by the first getInstance call and reused afterwards, so the Context passed first is
	 * the one kept for database and file access.
	 */
	static DatabaseManager instance;
	
	/**
	 * Opened once in the constructor and used by every query here. It is public, so other code can
	 * run statements on the same handle.
	 */
	public SQLiteDatabase db = null;
	
	/**
	 * Private, so instances come only from getInstance. Opening the writable database here runs
	 * onCreate or onUpgrade during construction.
	 */
	private DatabaseManager(Context c) {
		context = c;
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		db = dbHelper.getWritableDatabase();
	}

	public class DatabaseHelper extends SQLiteOpenHelper {
		
		public DatabaseHelper(Context context) {
			// Schema version 8. Raising it makes SQLiteOpenHelper call onUpgrade with the stored
			// version, so any column change must be made in onCreate and also added as a step in
			// onUpgrade.
			super(context, "logintc", null, 8);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE tokens (rid INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, managerId TEXT, domainName TEXT, username TEXT, data TEXT, keyType BLOB, keyPolicies BLOB, salt TEXT, deviceSecret TEXT, version INTEGER DEFAULT 1, otpEnabled INTEGER DEFAULT 0, otpSeed TEXT, otpServerTimeOffset INTEGER DEFAULT 0, base64PrivateKey TEXT, base64PublicKey TEXT);");
            db.execSQL("CREATE TABLE managers (id TEXT,  protocol TEXT, host TEXT, port INTEGER, clientId TEXT, apiKey TEXT);");
			db.execSQL("CREATE TABLE cores (protocol TEXT, host TEXT, port INTEGER, clientId TEXT, apiKey TEXT);");
			// Seeds the row that getCore reads and updateCore rewrites. Without a row, getCore
			// throws.
			db.execSQL("INSERT INTO cores VALUES (\"https\", \"core.example\", 443, NULL, NULL);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Schemas older than version 5 are dropped and recreated
			if (oldVersion < 5) {
				db.execSQL("DROP TABLE IF EXISTS tokens");
				db.execSQL("DROP TABLE IF EXISTS managers");
				db.execSQL("DROP TABLE IF EXISTS cores");
				db.execSQL("CREATE TABLE tokens (rid INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, managerId TEXT, domainName TEXT, username TEXT, data TEXT, keyType BLOB, keyPolicies BLOB, salt TEXT, deviceSecret TEXT, version INTEGER DEFAULT 1, otpEnabled INTEGER DEFAULT 0, otpSeed TEXT, otpServerTimeOffset INTEGER DEFAULT 0, base64PrivateKey TEXT, base64PublicKey TEXT);");
                db.execSQL("CREATE TABLE managers (id TEXT,  protocol TEXT, host TEXT, port INTEGER, clientId TEXT, apiKey TEXT);");
				db.execSQL("CREATE TABLE cores (protocol TEXT, host TEXT, port INTEGER, clientId TEXT, apiKey TEXT);");
                db.execSQL("INSERT INTO cores VALUES (\"https\", \"core.example\", 443, NULL, NULL);");
			}
			// The blocks below add only the columns missing at each version, and they run in
			// sequence. Example: oldVersion 5 gets all three blocks, while oldVersion 6 skips this
			// one, adds the three OTP columns, then the two key columns. Versions below 5 were
			// already rebuilt with the full schema, so none of these conditions match them.
			if(oldVersion == 5){
				db.execSQL("ALTER TABLE tokens ADD COLUMN deviceSecret TEXT");
				db.execSQL("ALTER TABLE tokens ADD COLUMN version INTEGER DEFAULT 1");
			}
			if(oldVersion == 5 || oldVersion == 6){
				db.execSQL("ALTER TABLE tokens ADD COLUMN otpEnabled INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE tokens ADD COLUMN otpSeed TEXT");
				db.execSQL("ALTER TABLE tokens ADD COLUMN otpServerTimeOffset INTEGER DEFAULT 0");				
			}
			// Versions 5 to 7 all lack the Base64 key columns.
			if(oldVersion >= 5 && oldVersion <= 7){
				db.execSQL("ALTER TABLE tokens ADD COLUMN base64PrivateKey TEXT");
				db.execSQL("ALTER TABLE tokens ADD COLUMN base64PublicKey TEXT");				
			}
		}
	}
	
	/**
	 * Later calls ignore their Context argument and return the existing instance.
	 */
	public static DatabaseManager getInstance(Context c) {
		if (instance == null) {
			instance = new DatabaseManager(c);
		}
		return instance;
	}
	
	/**
	 * Reads only the first row of cores. updateCore has no WHERE clause, so every row carries the
	 * same credentials.
	 */
	public ChallengeData getCore() {
		Cursor cursor = db.query("cores", new String[] {"protocol", "host", "port", "clientId", "apiKey"}, null, null, null, null, null, null);
		
		if (!cursor.moveToFirst()) {
			if (!cursor.isClosed()) {
				cursor.close();
			}
			// An empty cores table is treated as an error, whereas getManager returns null when
			// nothing matches.
			throw new RuntimeException("No core.");
		}
		
		ChallengeData core = new ChallengeData();
		core.setProtocol(cursor.getString(0));
		core.setHost(cursor.getString(1));
		core.setPort(cursor.getInt(2));
		core.setClientId(cursor.getString(3));
		core.setApiKey(cursor.getString(4));
		
		cursor.close();
		return core;
	}
	
	public void updateCore(ChallengeData core) {
		// Only clientId and apiKey change; protocol, host and port keep their seeded values.
		db.execSQL("UPDATE cores SET clientId = ?, apiKey = ?;", new Object[] {String.valueOf(core.getClientId()), String.valueOf(core.getApiKey())});
	}
	
	/**
	 * Always inserts. Saving the same id twice leaves two rows, and getManager returns whichever
	 * the query yields first.
	 */
	public void saveManager(Manager manager) {
		ContentValues values = new ContentValues();
		values.put("id", manager.getId());
		values.put("protocol", manager.getProtocol());
		values.put("host", manager.getHost());
		values.put("port", manager.getPort());
		values.put("clientId", manager.getClientId());
		values.put("apiKey", manager.getApiKey());
		
		db.insert("managers", null, values);
	}
	
	public void updateManager(Manager manager) {
		// Matches by id, so every row with that id gets the new credentials.
		db.execSQL("UPDATE managers SET clientId = ?, apiKey = ? WHERE id = ?;", new Object[] {String.valueOf(manager.getClientId()), String.valueOf(manager.getApiKey()), String.valueOf(manager.getId())});
	}
	
	/**
	 * Returns null when no row matches. Token reads pass this straight to setManager, so a token
	 * whose manager row is gone carries a null manager.
	 */
	public Manager getManager(String id) {
		Cursor cursor = db.query("managers", new String[] {"id", "protocol", "host", "port", "clientId", "apiKey"}, "id = ?", new String[] {id}, null, null, null);
		
		if (!cursor.moveToFirst()) {
			if (!cursor.isClosed()) {
				cursor.close();
			}
			return null;
		}
		
		Manager manager = new Manager();
		manager.setId(cursor.getString(0));
		manager.setProtocol(cursor.getString(1));
		manager.setHost(cursor.getString(2));
		manager.setPort(cursor.getInt(3));
		manager.setClientId(cursor.getString(4));
		manager.setApiKey(cursor.getString(5));
		cursor.close();
		
		return manager;
	}
	
	public List<Manager> getManagers() {
		List<Manager> managers = new ArrayList<Manager>();
		// Ordered by id as text, descending.
		Cursor cursor = db.query("managers", new String[] {"id", "protocol", "host", "port", "clientId", "apiKey"}, null, null, null, null, "id DESC");
		
		if (cursor.moveToFirst()) {
			do {
				Manager manager = new Manager();
				manager.setId(cursor.getString(0));
				manager.setProtocol(cursor.getString(1));
				manager.setHost(cursor.getString(2));
				manager.setPort(cursor.getInt(3));
				manager.setClientId(cursor.getString(4));
				manager.setApiKey(cursor.getString(5));
				managers.add(manager);
			} while (cursor.moveToNext());
		}
		
		if (!cursor.isClosed()) {
			cursor.close();
		}
		
		return managers;
	}
	
	/**
	 * If an IOException occurs, the stack trace is printed and the bytes written so far are
	 * returned, which may be an empty array.
	 */
	private byte[] serialize(Serializable object) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ObjectOutputStream os = new ObjectOutputStream(out);
			os.writeObject(object);
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}
	
	/**
	 * Prints the stack trace and returns null for bytes that cannot be read back into an object.
	 */
	private Serializable deserialize(byte[] data) {
		try {
			ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(data));
			Serializable object = (Serializable) is.readObject();
			is.close();
			return object;
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public List<Token> getAllTokens() {
		List<Token> tokens = new ArrayList<Token>();
		// The first element packs thirteen comma-separated names into one string. The query
		// builder joins elements with commas, so the cursor still has fifteen columns, with
		// base64PrivateKey at 13 and base64PublicKey at 14.
		Cursor cursor = db.query("tokens", new String[] {"id, managerId, domainName, username, data, keyType, keyPolicies, salt, deviceSecret, version, otpEnabled, otpSeed, otpServerTimeOffset", "base64PrivateKey", "base64PublicKey"}, null, null, null, null, "rid ASC");
		
		if (cursor.moveToFirst()) {
			do {
				Token token = new Token();
				token.setTokenId(cursor.getString(0));
				// Runs one extra query per token to load its manager.
				token.setManager(getManager(cursor.getString(1)));
				token.setDomainName(cursor.getString(2));
				token.setUsername(cursor.getString(3));
				// The data column holds the account id.
				token.setAccountId(cursor.getString(4));
				// These casts expect blobs written by saveToken through serialize; a blob that
				// cannot be read yields null.
				token.setKeyType((Token.KeyType) deserialize(cursor.getBlob(5)));
				token.setRules((List) deserialize(cursor.getBlob(6)));
				token.setSalt(cursor.getString(7));
				token.setSecretKey(cursor.getString(8));
				token.setVersion(cursor.getInt(9));
				// saveToken stores 0 or 1, and any nonzero value reads as true.
				token.setOtpEnabled(cursor.getInt(10) != 0);
				token.setOtpSeed(cursor.getString(11));
				// A null column leaves the token's key unset. Keys use URL-safe Base64 without
				// line breaks, the same flags saveToken encodes with.
				String priv = cursor.getString(13);
				if(priv != null)
					token.setPrivateKey(Base64.decode(priv, Base64.URL_SAFE | Base64.NO_WRAP));
				String pub = cursor.getString(14);
				if(pub != null)
					token.setPublicKey(Base64.decode(pub, Base64.URL_SAFE | Base64.NO_WRAP));
				tokens.add(token);
			} while (cursor.moveToNext());
		}
		
        if (!cursor.isClosed()) {
            cursor.close();
        }
		
		return tokens;
	}
	
	/**
	 * Delegates with an empty exclusion list.
	 */
	public List<Token> getTokens(Manager manager) {
		List<String> exclusions = new ArrayList<String>();
		return getTokensExcluding(manager, exclusions);
	}
	
	public List<Token> getTokensExcluding(Manager manager, List<String> exclusions) {
		List<Token> tokens = new ArrayList<Token>();
		List<String> selectionArgs = new ArrayList<String>();
		selectionArgs.add(manager.getId());
		String placeholders = "";
		String separator = "";
		// Adds one ? per exclusion after the manager id, so the values stay bound and are not
		// spliced into the SQL. Example: exclusions ["a", "b"] give placeholders "?, ?" and args
		// [managerId, "a", "b"], which produce "managerId = ? AND id NOT IN (?, ?)".
		for(String exclusion: exclusions){
			placeholders += separator;
			placeholders += "?";
			// String.valueOf turns a null exclusion into the text "null".
			selectionArgs.add(String.valueOf(exclusion));
			separator = ", ";		
		}
		// Sorted by id descending, while getAllTokens keeps insertion order through rid.
		Cursor cursor = db.query("tokens", new String[] {"id, managerId, domainName, username, data, keyType, keyPolicies, salt, deviceSecret, version, otpEnabled, otpSeed, otpServerTimeOffset", "base64PrivateKey", "base64PublicKey"}, "managerId = ? AND id NOT IN (" + placeholders + ")", selectionArgs.toArray(new String[0]), null, null, "id DESC");

		if (cursor.moveToFirst()) {
			do {
				Token token = new Token();
				token.setTokenId(cursor.getString(0));
				token.setManager(getManager(cursor.getString(1)));
				token.setDomainName(cursor.getString(2));
				token.setUsername(cursor.getString(3));
				token.setAccountId(cursor.getString(4));
				token.setKeyType((Token.KeyType) deserialize(cursor.getBlob(5)));
				token.setRules((List) deserialize(cursor.getBlob(6)));
				token.setSalt(cursor.getString(7));
				token.setSecretKey(cursor.getString(8));
				token.setVersion(cursor.getInt(9));
				token.setOtpEnabled(cursor.getInt(10) != 0);
				token.setOtpSeed(cursor.getString(11));
				String priv = cursor.getString(13);
				if(priv != null)
					token.setPrivateKey(Base64.decode(priv, Base64.URL_SAFE | Base64.NO_WRAP));
				String pub = cursor.getString(14);
				if(pub != null)
					token.setPublicKey(Base64.decode(pub, Base64.URL_SAFE | Base64.NO_WRAP));
				tokens.add(token);
			} while (cursor.moveToNext());
		}
		
        if (!cursor.isClosed()) {
            cursor.close();
        }
		
		return tokens;
	}
	
	public Token getToken(String id) {
		// Lists each column on its own, giving the same fifteen indexes as the other token reads.
		Cursor cursor = db.query("tokens", new String[] {"id", "managerId", "domainName", "username", "data", "keyType", "keyPolicies", "salt", "deviceSecret", "version", "otpEnabled", "otpSeed", "otpServerTimeOffset", "base64PrivateKey", "base64PublicKey"}, "id = ?", new String[] {id}, null, null, null);
		
		// Returns null when no token has this id. If several rows share the id, only the first is
		// read.
		if (!cursor.moveToFirst()) {
			if (!cursor.isClosed()) {
				cursor.close();
			}
			return null;
		}
		
		Token token = new Token();
		token.setTokenId(cursor.getString(0));
		token.setManager(getManager(cursor.getString(1)));
		token.setDomainName(cursor.getString(2));
		token.setUsername(cursor.getString(3));
		token.setAccountId(cursor.getString(4));
		token.setKeyType((Token.KeyType) deserialize(cursor.getBlob(5)));
		token.setRules((List) deserialize(cursor.getBlob(6)));
		token.setSalt(cursor.getString(7));
		token.setSecretKey(cursor.getString(8));
		token.setVersion(cursor.getInt(9));
		token.setOtpEnabled(cursor.getInt(10) != 0);
		token.setOtpSeed(cursor.getString(11));
		String priv = cursor.getString(13);
		if(priv != null)
			token.setPrivateKey(Base64.decode(priv, Base64.URL_SAFE | Base64.NO_WRAP));
		String pub = cursor.getString(14);
		if(pub != null)
			token.setPublicKey(Base64.decode(pub, Base64.URL_SAFE | Base64.NO_WRAP));
		cursor.close();
		return token;
	}
	
	/**
	 * Upserts by id: it tries an update first and inserts only when no row changed.
	 */
	public void saveToken(Token token) {
		ContentValues values = new ContentValues();
		values.put("id", token.getTokenId());
		// Needs a manager; a null manager throws a NullPointerException before anything is
		// written.
		values.put("managerId", token.getManager().getId());
		values.put("domainName", token.getDomainName());
		values.put("username", token.getUsername());
		values.put("data", token.getAccountId());
		values.put("keyType", serialize(token.getKeyType()));
		// getRules must return a list that is also Serializable, such as ArrayList, or this cast
		// throws ClassCastException.
		values.put("keyPolicies", serialize((Serializable) token.getRules()));
		values.put("salt", token.getSalt());
		values.put("deviceSecret", token.getSecretKey());
		values.put("version", token.getVersion());
		values.put("otpEnabled", token.getOtpEnabled() ? 1 : 0);
		values.put("otpSeed", token.getOtpSeed());
		// A null key leaves its column out of values, so an update keeps the previously stored key
		// rather than clearing it.
		if(token.getPrivateKey() != null)
			values.put("base64PrivateKey", Base64.encodeToString(token.getPrivateKey(), Base64.URL_SAFE | Base64.NO_WRAP));
		if(token.getPublicKey() != null)
			values.put("base64PublicKey", Base64.encodeToString(token.getPublicKey(), Base64.URL_SAFE | Base64.NO_WRAP));
		
		// update returns the number of changed rows; 0 means no row with this id exists yet.
		if (db.update("tokens", values, "id=?", new String[] {token.getTokenId()}) == 0) {
			db.insert("tokens", null, values);
		}
	}
	
	public void deleteToken(Token token) {
		// Removes every row with this token id and leaves the manager row in place.
		db.delete("tokens", "id = ?", new String[] {token.getTokenId()});
	}

	/**
	 * Writes a PNG, for which the quality value of 100 is ignored, into private app storage under
	 * name, replacing any existing file.
	 */
	public void saveBitmap(String name, Bitmap bitmap) throws IOException {
		FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
	
	public Bitmap loadBitmap(String name) throws IOException {
		FileInputStream in = context.openFileInput(name);
		// openFileInput throws FileNotFoundException for a missing file, and decodeStream returns
		// null when the contents are not a decodable image.
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		in.close();
		return bitmap;
	}
	
	public Boolean deleteFile(String name) {
		// True only when the file existed and was removed.
		return context.deleteFile(name);
	}
}
