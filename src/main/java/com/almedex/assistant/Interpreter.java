/*
 * Holds the process-wide interpreter-mode state and the text rules around it. START and EXIT
 * recognise the spoken commands that switch the mode. code maps a spoken or written language to an
 * ISO code from LANGS. title, intro, locale and system turn that code into the speaker title,
 * greeting, recognition locale and translator prompt. Mode state lives in two volatile statics:
 * start sets it, touch refreshes the idle clock, and on switches the mode off lazily once IDLE_MS
 * passes without a touch.
 */
package com.almedex.assistant;

import java.util.Locale;
import java.util.regex.Pattern;

/** Interpreter-mode helpers: language table, start/exit patterns, mode state with
 *  idle timeout, and the translator prompt. */
final class Interpreter {

    /**
     * null means the mode is off, while an empty string means it is on but the passenger language
     * is still unknown; title and system both treat the empty value as a waiting state.
     */
    static volatile String target = null;           // ISO code the driver wants, "" = unknown
    static volatile long lastAt = 0L;               // last interpreter activity
    /** Idle time (ms) after which interpreter mode switches off. */
    static final long IDLE_MS = 10 * 60_000;

    /** [iso, Thai name, recognizer alternatives joined by "|"]. */
    static final String[][] LANGS = {
        {"fr", "ฝรั่งเศส", "ฝรั่งเศส|french"},
        {"en", "อังกฤษ", "อังกฤษ|ฝรั่ง|english|อิงลิช"},
        {"zh", "จีน", "จีน|ไต้หวัน|ฮ่องกง|กวางตุ้ง|chinese|mandarin"},
        {"ja", "ญี่ปุ่น", "ญี่ปุ่น|ยี่ปุ่น|japanese"},
        {"ko", "เกาหลี", "เกาหลี|korean"},
        {"ru", "รัสเซีย", "รัสเซีย|russian"},
        {"de", "เยอรมัน", "เยอรมัน|เยอรมนี|german"},
        {"es", "สเปน", "สเปน|spanish"},
        {"it", "อิตาลี", "อิตาลี|อิตาเลียน|italian"},
        {"vi", "เวียดนาม", "เวียดนาม|vietnamese"},
        {"lo", "ลาว", "ลาว|lao"},
        {"my", "พม่า", "พม่า|เมียนมา|burmese|myanmar"},
        {"km", "เขมร", "เขมร|กัมพูชา|khmer|cambodian"},
        {"hi", "ฮินดี", "ฮินดี|อินเดีย|hindi|indian"},
        {"ar", "อาหรับ", "อาหรับ|arabic"},
        {"ms", "มาเลย์", "มาเลย์|มาเลเซีย|malay"},
        {"id", "อินโดนีเซีย", "อินโด(นีเซีย)?|indonesian"},
        {"pt", "โปรตุเกส", "โปรตุเกส|portuguese"},
        {"nl", "ดัตช์", "ดัตช์|เนเธอร์แลนด์|ฮอลันดา|dutch"},
        {"tl", "ฟิลิปปินส์", "ฟิลิปปิน(ส์)?|ตากาล็อก|tagalog|filipino"},
    };

    /**
     * Accepts either a mode word plus an interpreter word and an optional language, or a talk-to
     * phrase plus a foreigner, tourist or language word. The language alternatives come from
     * names(), so a row added to LANGS is recognised here without further changes, and
     * CASE_INSENSITIVE covers the Latin alternatives.
     */
    static final Pattern START = Pattern.compile(
        "(เป็น|เปิด|เริ่ม|ใช้)?(โหมด)?(ล่าม|แปลภาษา|การแปลภาษา)(ภาษา)?(" + names() + ")?(ให้)?" +
        "|(คุย|สื่อสาร|พูด)กับ" +
        "(ผู้โดยสาร)?" +
        "(ชาวต่างชาติ|คนต่างชาติ|ต่างชาติ|นักท่องเที่ยว|(คน|ชาว)?(" + names() + "))" +
        "(ไม่รู้เรื่อง)?",
        Pattern.CASE_INSENSITIVE);
    /** Exit only when the WHOLE utterance is an exit command. Anchored at the start
     *  (optionally 'เฮ้/จาร์วิส' address words first) so a long sentence that merely
     *  ends with 'ล่าม' — e.g. 'บอกให้เขารู้ว่าเปิดโหมดล่าม' — does NOT close the mode. */
    static final Pattern EXIT = Pattern.compile(
        "^\\s*((เฮ้\\s*)?(จาร์วิส|จาวิส|jarvis)\\s*)?" +
        "(เลิก|หยุด|ปิด|จบ|ออกจาก|ยกเลิก)\\s*(โหมด)?\\s*(การ)?\\s*(แปล|ล่าม).{0,12}$" +
        "|(?i)^\\s*(jarvis\\s*,?\\s*)?stop (translating|translation|interpreting|the interpreter)\\W*$");

    private Interpreter() {}

    /**
     * Joins the third column of every LANGS row with a bar into one alternation, skipping the bar
     * only before the first entry. Entries carry their own groups, such as the optional suffix in
     * the id row, which is why callers wrap the result in parentheses.
     */
    static String names() {
        StringBuilder alts = new StringBuilder();
        for (String[] l : LANGS) alts.append(alts.length() == 0 ? "" : "|").append(l[2]);
        return alts.toString();
    }

    /**
     * Expiry is checked here on read rather than by a timer: if more than IDLE_MS (600000 ms) has
     * passed since lastAt, target is cleared and false returned, so the first call after the
     * timeout logs the switch-off.
     */
    static boolean on() {
        if (target == null) return false;
        if (System.currentTimeMillis() - lastAt > IDLE_MS) {
            target = null; Diag.w("interp: off (idle)"); return false;
        }
        return true;
    }

    /**
     * A null code still turns the mode on, stored as the empty unknown value rather than null, and
     * starting always resets the idle clock.
     */
    static void start(String code) {
        target = (code == null) ? "" : code;
        lastAt = System.currentTimeMillis();
        Diag.w("interp: on target=" + (target.isEmpty() ? "?" : target));
    }
    static void stop() { target = null; Diag.w("interp: off"); }
    /**
     * Only lastAt changes, so touching while the mode is off does not turn it back on.
     */
    static void touch() { lastAt = System.currentTimeMillis(); }

    /** Map a language name or code to an ISO 639-1 code, "" if unknown. */
    static String code(String s) {
        if (s == null) return "";
        String t = s.trim().toLowerCase(Locale.ROOT);
        if (t.isEmpty()) return "";
        // Exact table codes win first. Then any two-letter code with an optional region suffix is
        // cut to its first two letters: "pt-BR" gives "pt", and "xx_YY" gives "xx" even though no
        // row has it.
        for (String[] l : LANGS) if (t.equals(l[0])) return l[0];
        if (t.matches("[a-z]{2}([-_].*)?")) return t.substring(0, 2);
        // Last, each row's alternatives are searched anywhere in the lower-cased text and the
        // first matching row wins, so "speak French please" returns "fr".
        for (String[] l : LANGS) if (t.matches(".*(" + l[2] + ").*")) return l[0];
        return "";
    }

    /** Speaker title: "ล่าม ไทย ⇄ <Thai name>"; unknown language while waiting for the passenger. */
    static String title() {
        // Reads the volatile target once so the null and empty test and the lookup see the same
        // value even if another thread stops the mode meanwhile.
        String current = target;
        return (current != null && !current.isEmpty())
            ? "ล่าม ไทย ⇄ " + nameTh(current)
            : "ล่าม ไทย ⇄ (รอฟังภาษาผู้โดยสาร)";
    }

    static String nameTh(String code) {
        for (String[] l : LANGS) if (l[0].equals(code)) return l[1];
        // Codes outside LANGS are shown raw; only null or empty gets the generic foreign label.
        return (code == null || code.isEmpty()) ? "ต่างประเทศ" : code;
    }

    /** Fixed introduction line in the passenger's language. */
    static String intro(String code) {
        // Only four codes have their own greeting; every other code, including null and LANGS
        // entries such as fr, falls back to English.
        switch (code == null ? "" : code) {
            case "ja": return "こんにちは、ジャービスです。運転手さんとの会話を通訳します。どうぞお話しください。";
            case "ko": return "안녕하세요, 저는 자비스입니다. 기사님과의 대화를 통역해 드릴게요. 말씀하세요.";
            case "zh": return "你好，我是Jarvis。我会帮你和司机互相翻译，请说吧。";
            case "ru": return "Здравствуйте, я Джарвис. Я буду переводить ваш разговор с водителем. Говорите, пожалуйста.";
            default:   return "Hello, I'm Jarvis. I will translate between you and the driver. Please go ahead and speak.";
        }
    }

    /** Speech-recognition locale for a language code; some codes get a region variant. */
    static java.util.Locale locale(String code) {
        // code must be non-null, since a switch on a null String throws NullPointerException; any
        // other code, known or not, becomes a language-only Locale.
        switch (code) {
            case "en": return java.util.Locale.US;
            case "es": return new java.util.Locale("es", "ES");
            case "pt": return new java.util.Locale("pt", "BR");
            case "zh": return java.util.Locale.CHINA;
            default:   return new java.util.Locale(code);
        }
    }

    /** Translator prompt. The model replies {"exit":true} when asked to leave the mode,
     *  otherwise a JSON object with the translation. */
    static String system(String assumed) {
        // The assumed language is only a hint, since the model reports src and to in its reply. A
        // null or empty value tells it to translate Thai into English until the language is known,
        // and the exit rule backs up EXIT for mis-heard commands the regex misses.
        return "You are a live interpreter inside a car in Thailand, between the Thai driver and a " +
            "foreign passenger. Passenger language (ISO 639-1): " +
            ((assumed == null || assumed.isEmpty()) ? "not known yet (use English when translating Thai)" : assumed) + ". " +
            "You get ONE utterance from speech recognition (it may contain recognition mistakes; fix " +
            "obvious ones from context). If it is Thai, translate it into the passenger language. If it " +
            "is any other language, translate it into natural spoken Thai. Translate only: never answer " +
            "the question, never add comments, greetings or explanations. Keep names of places, hotels " +
            "and people. Thai output: polite and natural, no ค่ะ/ครับ at the end. Numbers and prices as " +
            "words a speech engine reads well. Exception: if the Thai driver asks Jarvis to stop " +
            "translating or end interpreter mode (เลิกแปล, หยุดแปล, ปิดโหมดล่าม, even mis-heard), reply " +
            "{\"exit\":true} instead. Reply with ONLY a JSON object: " +
            "{\"src\":\"<ISO 639-1 of the utterance>\",\"to\":\"<ISO 639-1 of your translation>\",\"text\":\"<translation>\"}";
    }
}
