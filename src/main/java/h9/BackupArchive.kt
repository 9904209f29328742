package h9

import android.database.Cursor
import android.util.Base64
import com.fenvotor.saltim.db.AppDatabase
import org.greenrobot.greendao.AbstractDao
import org.greenrobot.greendao.database.Database
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.security.SecureRandom
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * The app backup: the rows of the history tables (messages, attachments, broadcasts, calls,
 * contacts, groups, invites, circles; not the device's OLM keys or its queue of unsent stanzas),
 * as gzipped JSON encrypted with the backup password.
 *
 * File layout: "SBK1", a 16-byte salt, a 12-byte IV, then AES-256-GCM of the gzipped JSON under
 * the key PBKDF2-HMAC-SHA256(password, salt, 100000 iterations). GCM authenticates the whole
 * file, so a wrong password (or a damaged file) is refused before anything is applied.
 */
internal object BackupArchive {
    private val MAGIC = "SBK1".toByteArray(Charsets.US_ASCII)
    private const val SALT_LENGTH = 16
    private const val IV_LENGTH = 12
    private const val ITERATIONS = 100000

    /** The tables a backup holds, in the order they are written and restored. */
    private fun daos(): List<AbstractDao<*, *>> = listOf(
        AppDatabase.getContactDao(), AppDatabase.getGroupDao(), AppDatabase.getGroupMemberDao(),
        AppDatabase.getRosterCircleDao(), AppDatabase.getInvitesDao(), AppDatabase.getMessageDao(),
        AppDatabase.getAttachmentDao(), AppDatabase.getBroadcastMessageDao(), AppDatabase.getCallDao(),
        AppDatabase.getConferenceParticipantDao()
    )

    private fun database(): Database = AppDatabase.getDaoSession().database

    /** Reads the tables and returns the encrypted backup; [progress] gets (rows done, rows in all). */
    fun build(password: String, progress: (Double, Double) -> Unit): ByteArray {
        val db = database()
        val tables = daos().map { it.tablename }
        val total = tables.sumOf { count(db, it) }.toDouble()
        var done = 0.0
        val json = JSONObject()
        for (table in tables) {
            val rows = JSONArray()
            var columns = JSONArray()
            db.rawQuery("SELECT * FROM \"$table\"", null).use { cursor ->
                columns = JSONArray(cursor.columnNames.toList())
                while (cursor.moveToNext()) {
                    rows.put(JSONArray((0 until cursor.columnCount).map { value(cursor, it) }))
                    done++
                    progress(done, total)
                }
            }
            json.put(table, JSONObject().put("columns", columns).put("rows", rows))
        }
        val plain = ByteArrayOutputStream()
        GZIPOutputStream(plain).use { it.write(JSONObject().put("version", 1).put("tables", json).toString().toByteArray()) }
        return encrypt(plain.toByteArray(), password)
    }

    /**
     * Decrypts [backup] with [password] and returns its tables; throws (AEADBadTagException) when
     * the password is wrong.
     */
    fun open(backup: ByteArray, password: String): JSONObject {
        val input = DataInputStream(ByteArrayInputStream(backup))
        val magic = ByteArray(MAGIC.size).also { input.readFully(it) }
        require(magic.contentEquals(MAGIC)) { "Not an app backup" }
        val salt = ByteArray(SALT_LENGTH).also { input.readFully(it) }
        val iv = ByteArray(IV_LENGTH).also { input.readFully(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(password, salt), GCMParameterSpec(128, iv))
        val plain = cipher.doFinal(backup, MAGIC.size + SALT_LENGTH + IV_LENGTH, backup.size - MAGIC.size - SALT_LENGTH - IV_LENGTH)
        val text = GZIPInputStream(ByteArrayInputStream(plain)).use { String(it.readBytes()) }
        return JSONObject(text).getJSONObject("tables")
    }

    /**
     * Replaces the rows of every backed-up table with those of [tables], in one transaction;
     * [progress] gets (rows done, rows in all). [cancelled] is asked before the transaction is
     * committed: when it says so, nothing changes.
     */
    fun apply(tables: JSONObject, progress: (Double, Double) -> Unit, cancelled: () -> Boolean): Boolean {
        val db = database()
        val names = daos().map { it.tablename }.filter { tables.has(it) }
        val total = names.sumOf { tables.getJSONObject(it).getJSONArray("rows").length() }.toDouble()
        var done = 0.0
        db.beginTransaction()
        try {
            for (table in names) {
                val content = tables.getJSONObject(table)
                val columns = content.getJSONArray("columns")
                val columnList = (0 until columns.length()).joinToString(",") { "\"${columns.getString(it)}\"" }
                val placeholders = (0 until columns.length()).joinToString(",") { "?" }
                db.execSQL("DELETE FROM \"$table\"")
                val rows = content.getJSONArray("rows")
                for (r in 0 until rows.length()) {
                    val row = rows.getJSONArray(r)
                    val args = Array<Any?>(row.length()) { arg(row.opt(it)) }
                    db.execSQL("INSERT INTO \"$table\" ($columnList) VALUES ($placeholders)", args)
                    done++
                    progress(done, total)
                }
            }
            if (cancelled()) return false
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Entities cached by the session would still show the rows from before the restore.
        AppDatabase.getDaoSession().clear()
        return true
    }

    private fun count(db: Database, table: String): Long =
        db.rawQuery("SELECT COUNT(*) FROM \"$table\"", null).use { if (it.moveToFirst()) it.getLong(0) else 0L }

    private fun value(cursor: Cursor, index: Int): Any = when (cursor.getType(index)) {
        Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
        Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
        Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
        Cursor.FIELD_TYPE_BLOB -> JSONObject().put("blob", Base64.encodeToString(cursor.getBlob(index), Base64.NO_WRAP))
        else -> cursor.getString(index)
    }

    private fun arg(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> Base64.decode(value.getString("blob"), Base64.NO_WRAP)
        is Int -> value.toLong()
        else -> value
    }

    private fun encrypt(plain: ByteArray, password: String): ByteArray {
        val random = SecureRandom()
        val salt = ByteArray(SALT_LENGTH).also { random.nextBytes(it) }
        val iv = ByteArray(IV_LENGTH).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(password, salt), GCMParameterSpec(128, iv))
        return MAGIC + salt + iv + cipher.doFinal(plain)
    }

    private fun key(password: String, salt: ByteArray): SecretKeySpec {
        val spec = PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)
        val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return SecretKeySpec(bytes, "AES")
    }
}
