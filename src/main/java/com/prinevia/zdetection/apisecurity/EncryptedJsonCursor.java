/*
 * Wraps a database cursor so that the threatForensicJSON column is read back as plaintext, while
 * encryptJson produces the stored encrypted form with the DES key that DesStringCipher keeps in
 * preferences. getString first tries DES and, if that throws, falls back to KeyedCipher with a key
 * derived once and cached statically. fillWindow copies rows through the overridden getters, so a
 * CursorWindow built from this cursor also holds decrypted text.
 */
package com.prinevia.zdetection.apisecurity;

import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZLog;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

public class EncryptedJsonCursor extends CursorWrapper implements CrossProcessCursor {

    private final int threatColumnIndex;
    private static KeyedCipher.CipherKey cipherKey;

    public EncryptedJsonCursor(final Cursor cursor) {
        super(cursor);
        // Throws IllegalArgumentException at construction if the wrapped cursor has no
        // threatForensicJSON column.
        threatColumnIndex = getColumnIndexOrThrow("threatForensicJSON");
    }


    /**
     * Out-of-range positions return before the window is cleared, leaving it unchanged.
     */
    @Override
    public void fillWindow(int position, final CursorWindow window) {
        if (position < 0) {
            return;
        } else if (position >= getCount()) {
            return;
        }

        // Saved so the cursor can be moved back after the copy loop walks forward with moveToNext.
        int oldPosition = getPosition();
        int numColumns = getColumnCount();
        window.clear();
        // With the start position set, the running position value is also the absolute row index
        // passed to each put call, e.g. starting at 5 the second row written is row 6.
        window.setStartPosition(position);
        window.setNumColumns(numColumns);
        if (moveToPosition(position)) {
            int columnIndexIterator = 0;
            rowLoop:
            do {
                // Allocate a new row
                if (!window.allocRow()) {
                    // allocRow fails when the window has no room, so copying stops with the rows
                    // written so far.
                    break;
                }

                for (columnIndexIterator = 0; columnIndexIterator < numColumns; columnIndexIterator++) {
                    int type = getType(columnIndexIterator);
                    boolean success;

                    switch (type) {
                        case Cursor.FIELD_TYPE_NULL:
                            success = window.putNull(position, columnIndexIterator);
                            break;

                        case Cursor.FIELD_TYPE_INTEGER:
                            success = window.putLong(getLong(columnIndexIterator), position, columnIndexIterator);
                            break;

                        case Cursor.FIELD_TYPE_FLOAT:
                            success = window.putDouble(getDouble(columnIndexIterator), position, columnIndexIterator);
                            break;

                        case Cursor.FIELD_TYPE_STRING:
                        // Unknown column types share the string path, so they also pass through
                        // the overridden getString.
                        default:
                            final String value = getString(columnIndexIterator);
                            if (value != null) {
                                success = window.putString(value, position, columnIndexIterator);
                            } else {
                                success = window.putNull(position, columnIndexIterator);
                            }
                            break;

                        case Cursor.FIELD_TYPE_BLOB:
                            final byte[] blob = getBlob(columnIndexIterator);
                            if (blob != null) {
                                success = window.putBlob(blob, position, columnIndexIterator);
                            } else {
                                success = window.putNull(position, columnIndexIterator);
                            }
                            break;
                    }
                    if (!success) {
                        // Dropping the partly written row keeps only complete rows in the window.
                        window.freeLastRow();
                        break rowLoop;
                    }
                }
                position += 1;
            } while (moveToNext());
        }

        moveToPosition(oldPosition);
    }

    @Override
    public CursorWindow getWindow() {
        // No prebuilt window is offered, so a window for this cursor has to be filled through
        // fillWindow.
        return null;
    }

    @Override
    public boolean onMove(final int oldPosition, final int newPosition) {
        return true;
    }

    /**
     * The derived key is stored in a static field, so derivation happens once and every instance
     * reuses it.
     */
    private static KeyedCipher.CipherKey getCipherKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (cipherKey == null) {
            cipherKey = KeyedCipher.deriveKey("Sb79S7u3zYpLAnGJ", "GqFoxyEdppv38RuS");
        }
        return cipherKey;
    }

    /**
     * If encryption throws, the plaintext is returned and stored as is; reading it later fails
     * both DES and KeyedCipher, so getString hands it back unchanged.
     */
    public static String encryptJson(String threatForensicJSON) {
        try {
            return DesStringCipher.encrypt(DesStringCipher.getSecretKey(ZDetectionInternal.getAppContext(), "GqFoxyEdppv38RuS"), threatForensicJSON);
        } catch (Exception e) {
            ZLog.errorException("Error encrypting json", e);
        }
        return threatForensicJSON;
    }

    @Override
    public String getString(final int columnIndex) {
        final String string = super.getString(columnIndex);
        // Only the threat column is decrypted; every other column passes through unchanged.
        if (columnIndex == threatColumnIndex) {
            try {
                return DesStringCipher.decrypt(DesStringCipher.getSecretKey(ZDetectionInternal.getAppContext(), "GqFoxyEdppv38RuS"), string);
            } catch (Exception e) {
                // Fall back to the older cipher for values not stored with DES
                try {
                    return KeyedCipher.decrypt(new KeyedCipher.CipherText(string), getCipherKey());
                } catch (UnsupportedEncodingException | GeneralSecurityException | IllegalArgumentException e2) {
                    ZLog.errorException("Error decrypting json threat", e2);
                    return string;
                }
            }
        }
        return string;
    }

}
