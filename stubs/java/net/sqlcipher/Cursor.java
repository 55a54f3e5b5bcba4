// Stand-in for SQLCipher's net.sqlcipher.Cursor: the cursor its queries return; here android's Cursor under SQLCipher's name.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
