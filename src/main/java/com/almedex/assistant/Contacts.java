/*
 * Collects contacts as name and digit-string pairs and resolves a spoken name to one of them.
 * all() reads BYD_BOOK and falls back to the standard phone provider only when the book yields
 * nothing and contacts permission is granted. find() and count() both call all(), so every call
 * queries the providers again.
 */
package com.almedex.assistant;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Locale;

/**
 * Read access to contacts: the Bluetooth phone book (com.android.bluetooth,
 * book/) is read first, the standard contacts provider only as a fallback.
 */
final class Contacts {
    static final Uri BYD_BOOK = Uri.parse("content://com.android.bluetooth/book/");

    private Contacts() {}

    /** Every readable contact as {name, digits}. */
    static java.util.List<String[]> all(Context c) {
        java.util.List<String[]> out = new java.util.ArrayList<>();
        read(c, BYD_BOOK, out);
        if (out.isEmpty() && c.checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
                == android.content.pm.PackageManager.PERMISSION_GRANTED)
            read(c, android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, out);
        return out;
    }

    static void read(Context c, Uri uri, java.util.List<String[]> out) {
        try (Cursor cur = c.getContentResolver().query(uri, null, null, null, null)) {
            if (cur == null) return;
            // Columns are found by name because the two providers differ: the first name-like
            // column not about pinyin or accounts, and the first number or phone column, with
            // data1 accepted only outside BYD_BOOK.
            int name = -1, number = -1;
            for (int i = 0; i < cur.getColumnCount(); i++) {
                String col = cur.getColumnName(i).toLowerCase(Locale.ROOT);
                if (name < 0 && (col.equals("display_name") || col.equals("name")
                        || (col.contains("name") && !col.contains("pinyin")
                        && !col.contains("account"))))
                    name = i;
                if (number < 0 && (col.equals("data1") && uri != BYD_BOOK
                        || col.contains("number") || col.contains("phone")))
                    number = i;
            }
            if (name < 0 || number < 0) {
                Diag.w("contacts: columns not found in " + uri.getAuthority());
                return;
            }
            // Reading stops at 5000 entries. A leading +66 becomes 0 so both stored forms give the
            // same digits. Rows with a blank name, or a Help.digits result shorter than 3, are
            // skipped.
            while (cur.moveToNext() && out.size() < 5000) {
                String nm = cur.getString(name);
                String digits = Help.digits(cur.getString(number) == null ? ""
                        : cur.getString(number).replaceFirst("^\\+66", "0"));
                if (nm != null && !nm.trim().isEmpty() && digits.length() >= 3)
                    out.add(new String[]{nm.trim(), digits});
            }
        } catch (Exception e) {
            // Any query failure is logged and leaves out with whatever rows were added before it.
            Diag.w("contacts: " + uri.getAuthority() + " " + e.getClass().getSimpleName());
        }
    }

    /** Number of readable contacts. */
    static int count(Context c) { return all(c).size(); }

    /** The spoken-form normalization the matcher compares on. */
    static String key(String s) {
        // Lowercases the text, removes all whitespace and strips one leading prefix from the fixed
        // list, so spoken and stored names compare alike.
        return s.toLowerCase(Locale.ROOT).replaceAll("\\s+", "")
                .replaceAll("^(คุณ|พี่|น้อง|khun)", "");
    }

    /**
     * Resolve a spoken name to one contact, prefixes and substrings allowed,
     * shortest matching name winning. Single-letter queries never match.
     */
    static String[] find(Context c, String query) {
        String q = key(query);
        if (q.length() < 2) return null;
        String[] best = null;
        for (String[] t : all(c)) {
            String name = key(t[0]);
            // An exact key match returns at once. Otherwise either key may contain the other, and
            // the shortest raw stored name wins: query "an" matches "Anna" and "Anna Lee", and
            // "Anna" is kept. One-letter names never match inside a longer query.
            if (name.equals(q)) return t;
            if ((name.contains(q) || (q.contains(name) && name.length() >= 2))
                    && (best == null || t[0].length() < best[0].length()))
                best = t;
        }
        return best;
    }
}
