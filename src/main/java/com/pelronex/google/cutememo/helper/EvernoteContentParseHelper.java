/*
 * Converts a memo to Evernote's note markup and back. parseToEvernoteFormat nests the escaped text
 * inside strong, em, a styled span, an alignment div and the en-note envelope. parseContent peels
 * these layers off with regexes, reading each attribute before its tag is removed, then fills the
 * memo with the found styles plus the note's title, guid, sequence number, reminder and a fixed
 * background. Only the first match of each style is read, so one styled span stands for the whole
 * memo.
 */
package com.pelronex.google.cutememo.helper;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.pelronex.google.cutememo.model.MemoModel;
import com.pelronex.google.cutememo.other.Utilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Class to parse Evernote Content to a Memo Model
 */
public class EvernoteContentParseHelper {


    // Regular Expression Pattern
    public static final String PATTERN_DIV_TAG = "<div.*?>";
    /**
     * The div and span opening patterns use a lazy ".*?", so each match ends at the first ">" and
     * the text after the tag is kept.
     */
    public static final String PATTERN_DIV_CLOSE_TAG = "</div>";
    public static final String PATTERN_SPAN_TAG = "<span.*?>";
    public static final String PATTERN_SPAN_CLOSE_TAG = "</span>";
    /**
     * Removes the whole media element together with any inner text. By default "." does not match
     * a newline, so an element spread over several lines is left in place.
     */
    public static final String PATTERN_IMAGE_TAG = "<en-media.*?>(.*?)</en-media>";
    /**
     * Allows newlines between the XML declaration, the doctype and the opening en-note tag.
     */
    public static final String PATTERN_EVERNOTE_PREFIX =
            "<\\?xml version=\\\"1.0\\\" encoding=\\\"UTF-8\\\"\\?>[\\n]*?<!DOCTYPE en-note SYSTEM \\\"http://xml.evernote.com/pub/enml2.dtd\\\">[\\n]*?<en-note>";
    public static final String PATTERN_EVERNOTE_PREFIX_TYPE_TWO =
            "<\\?xml version=\\\"1.0\\\" encoding=\\\"UTF-8\\\"\\?><!DOCTYPE en-note SYSTEM \\\"http://xml.evernote.com/pub/enml2.dtd\\\"><en-note>";
    public static final String PREFIX_BOLD = "<strong>";
    public static final String SUFFIX_BOLD = "</strong>";
    public static final String PREFIX_ITALIC = "<em>";
    public static final String SUFFIX_ITALIC = "</em>";
    /**
     * Holds the declarations built from the three formats below, and underline is appended last,
     * which is where PATTERN_IS_UNDERLINE looks for it.
     */
    public static final String STYLE_PREFIX = "<span style=\"%s\">";
    public static final String STYLE_FONT_COLOR_FORMAT = "color: rgb(%d, %d, %d);";
    public static final String STYLE_FONT_SIZE_FORMAT = "font-size: %dpx;";
    public static final String STYLE_UNDERLINE = "text-decoration: underline;";
    public static final String STYLE_SUFFIX = "</span>";

    public static final String NEWLINE_CHARACTER = "\n";
    /**
     * This is how a line break is written, and on reading PATTERN_NEW_LINE matches it along with
     * any other self-closing br tag.
     */
    public static final String NEWLINE_HTML = "<br clear=\"none\"/>";
    public static final String PATTERN_NEW_LINE = "<br.*?/>";
    public static final String PATTERN_FONT_COLOR_TYPE_TWO = "<font color=>";
    /**
     * Matches the color declaration anywhere in the style attribute. The three groups are the
     * decimal red, green and blue.
     */
    public static final String PATTERN_FONT_COLOR = "<span style=\"[^>]*?color: rgb\\(([0-9]+), ([0-9]+), ([0-9]+)\\);[^>]*?\">";
    /**
     * As with color, font-size may stand anywhere in the style attribute.
     */
    public static final String PATTERN_FONT_SIZE = "<span style=\"[^>]*?font-size: ([0-9]+)px;[^>]*?\">";
    /**
     * Group 1 is the inner text that removeBoldTag keeps, and the lazy match pairs each opening
     * tag with the nearest closing one on the same line.
     */
    public static final String PATTERN_IS_BOLD = "<strong>(.*?)</strong>";
    public static final String PATTERN_IS_ITALIC = "<em>(.*?)</em>";
    /**
     * The underline declaration must be the last one in the style attribute, just before the
     * closing quote, as parseToEvernoteFormat writes it.
     */
    public static final String PATTERN_IS_UNDERLINE = "<span style=\"[^>]*?text-decoration: underline;\">";
    /**
     * Group 1 is the alignment word, read up to the next ";" or quote.
     */
    public static final String PATTERN_TEXT_ALIGNMENT = "<div style=\"[^>]*?text-align: ([^;\"]*);[^>]*?\">";
    public static final String PREFIX_TEXT_ALIGNMENT_FORMAT = "<div style=\"text-align: %s;\">";
    public static final String SUFFIX_TEXT_ALIGNMENT = "</div>";

    /**
     * Example: content "a\nb", bold, black, size 14 and left alignment, with no italic or
     * underline, gives the envelope around a left-aligned div. Inside it is a span styled "color:
     * rgb(0, 0, 0);font-size: 14px;", wrapping a strong element that holds a, a br tag and b.
     * Markup is added after the escape, so its own tags stay unescaped.
     */
    public String parseToEvernoteFormat(MemoModel memo) {
        // The text is escaped for XML first, so & < > and quotes stay text.
        String result = TextUtils.htmlEncode(memo.getContent());
        //Replace newline to <br clear="none"/>
        result = replaceNewlineCharacterToHtml(result);
        // Bold is wrapped first, so with italic too the em element sits outside strong.
        if (memo.isBold()) {
            result = PREFIX_BOLD + result + SUFFIX_BOLD;
        }
        if (memo.isItalic()) {
            result = PREFIX_ITALIC + result + SUFFIX_ITALIC;
        }

        // Only red, green and blue are written, so any alpha in the stored color is dropped.
        int red = Color.red(memo.getFontColor());
        int green = Color.green(memo.getFontColor());
        int blue = Color.blue(memo.getFontColor());
        String style = "";
        style += String.format(STYLE_FONT_COLOR_FORMAT, red, green, blue);
        style += String.format(STYLE_FONT_SIZE_FORMAT, memo.getFontSize());
        if (memo.isUnderline()) {
            style += STYLE_UNDERLINE;
        }
        style = String.format(STYLE_PREFIX, style);

        result = style + result + STYLE_SUFFIX;

        //Add text alignment
        result = String.format(PREFIX_TEXT_ALIGNMENT_FORMAT, memo.getTextAlignment().toString().toLowerCase()) + result + SUFFIX_TEXT_ALIGNMENT;
        // This is the same envelope that removeEvernoteTag strips on the way back.
        result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>"
                + result + "</en-note>";
        return result;
    }


    /*
     * Parse the Content to a MemoModel
     *
     */
    public MemoModel parseContent(Note note, MemoModel memoModel) {
        // A null note or null content leaves memoModel untouched. Each check runs before the
        // removal that would erase what it looks for: bold before strong goes, italic before em,
        // and underline, size, color and alignment before spans and divs are removed. In the
        // unescape chain "&amp;" is replaced last, so the text "&amp;lt;" ends as "&lt;" rather
        // than "<".
        if (note != null) {
            String content = note.getContent();
            if (content != null) {
                content = removeEvernoteTag(content);
                memoModel.setIsBold(checkIsBold(content));
                content = removeBoldTag(content);

                memoModel.setIsItalic(checkIsItalic(content));
                content = removeItalicTag(content);

                memoModel.setIsUnderline(checkIsUnderline(content));

                memoModel.setFontSize(checkFontSize(content));

                memoModel.setFontColor(checkFontColor(content));

                memoModel.setTextAlignment(checkTextAlignment(content));

                content = replaceNewlines(content);

                content = removeImageTag(content); //** Image Parsing not available
                content = removeDivTag(content);
                content = removeSpanTag(content);
                // What is left is text, with XML's escapes turned back into characters.
                content = content.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                        .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");

                memoModel.setContent(content);
                memoModel.setTitle(note.getTitle());
                memoModel.setCREATEDBY(MemoModel.CREATED_BY.EVERNOTE);
                memoModel.setEvernoteGuid(note.getGuid());
                memoModel.setUpdateSequenceNum(note.getUpdateSequenceNum());
                // A deleted value of zero marks the memo visible, and any other value hides it.
                memoModel.setIsVisible(note.getDeleted() == 0);
                memoModel.setIsSyncGoogle(false);
                memoModel.setUpdatedAt(Utilities.getNow());

                NoteAttributes noteAttributes = note.getAttributes();
                // A reminder time of 0 means none, so the due date is left as it was.
                long reminder = noteAttributes.getReminderTime();
                if (reminder != 0) {
                    memoModel.setDueDate(reminder);
                }
                try {
                    int resourceId;
                    resourceId = Utilities.BACKGROUND_FOUR_TO_ONE_RESOURCES_ARRAY[5];
                    String path = "drawable://" + resourceId;
                    memoModel.setBackgroundImage(path);
                } catch (Exception ex) {
                    //ignore
                }

            }
        }

        return memoModel;
    }

    /**
     * Fills a new MemoModel, so a null note or null content returns a memo holding only its
     * defaults.
     */
    public MemoModel parseContent(Note note) {
        MemoModel memoModel = new MemoModel();
        return parseContent(note, memoModel);
    }


    /**
     * Only the exact header is removed, so content with a different header keeps it, while closing
     * en-note tags are removed wherever they appear.
     */
    public String removeEvernoteTag(String content) {
        Pattern pattern = Pattern.compile(PATTERN_EVERNOTE_PREFIX);
        Matcher matcher = pattern.matcher(content);
        content = matcher.replaceAll("");
        pattern = Pattern.compile("</en-note>");
        matcher = pattern.matcher(content);
        content = matcher.replaceAll("");
        return content;
    }

    /**
     * A single strong pair anywhere, on one line, is enough to mark the whole memo bold.
     */
    public boolean checkIsBold(String content) {
        boolean result = false;
        Pattern pattern = Pattern.compile(PATTERN_IS_BOLD);
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            result = true;
        }
        return result;
    }

    /**
     * Each strong pair is replaced by its inner text, so a strong element around "y" becomes just
     * "y".
     */
    public String removeBoldTag(String content) {
        return replaceContentRegex(content, PATTERN_IS_BOLD, "$1");
    }

    public boolean checkIsItalic(String content) {
        boolean result = false;
        Pattern pattern = Pattern.compile(PATTERN_IS_ITALIC);
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            result = true;
        }
        return result;
    }

    public String removeItalicTag(String content) {
        return replaceContentRegex(content, PATTERN_IS_ITALIC, "$1");
    }

    public boolean checkIsUnderline(String content) {
        boolean result = false;
        Pattern pattern = Pattern.compile(PATTERN_IS_UNDERLINE);
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            result = true;
        }
        return result;
    }

    /**
     * Uses the first font-size found. Digits too large for an int, such as 99999999999, fail
     * parseInt and fall back to 14, as does finding no match.
     */
    public int checkFontSize(String content) {
        Pattern pattern = Pattern.compile(PATTERN_FONT_SIZE);
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            String value = matcher.group(1);
            try {
                return Integer.parseInt(value);
            } catch (Exception ex) {
                Log.e("CUTE_MEMO", "Result is not a number");
            }
        }
        return 14;
    }

    /**
     * Uses the first color found, and no match or unparsable numbers give Color.BLACK.
     */
    public int checkFontColor(String content) {
        Pattern pattern = Pattern.compile(PATTERN_FONT_COLOR);
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            String redString = matcher.group(1);
            String greenString = matcher.group(2);
            String blueString = matcher.group(3);
            try {
                Integer red = Integer.parseInt(redString);
                Integer green = Integer.parseInt(greenString);
                Integer blue = Integer.parseInt(blueString);
                return Color.rgb(red, green, blue);
            } catch (Exception ex) {
                Log.e("CUTE_MEMO", "Result is not a number");
            }
        }

        return Color.BLACK;
    }

    /**
     * Every self-closing br tag, whatever its attributes, becomes one "\n".
     */
    public String replaceNewlines(String content) {
        return replaceContentRegex(content, PATTERN_NEW_LINE, NEWLINE_CHARACTER);
    }

    /**
     * This is the inverse of replaceNewlines, and as a regex "\n" matches a literal newline.
     */
    public String replaceNewlineCharacterToHtml(String content) {
        return replaceContentRegex(content, NEWLINE_CHARACTER, NEWLINE_HTML);
    }

    public MemoModel.TEXT_ALIGNMENT checkTextAlignment(String content) {
        Pattern pattern = Pattern.compile(PATTERN_TEXT_ALIGNMENT);
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            String value = matcher.group(1);
            // Only the first alignment found is used. A value that names no constant, such as
            // "justify", gives LEFT.
            try {
                return MemoModel.TEXT_ALIGNMENT.valueOf(value.toUpperCase());
            } catch (IllegalArgumentException ex) {
                return MemoModel.TEXT_ALIGNMENT.LEFT;
            }
        } else {
            return MemoModel.TEXT_ALIGNMENT.LEFT;
        }

    }

    /**
     * Opening tags are removed before closing ones, and the text between them is kept.
     */
    public String removeSpanTag(String content) {
        String result = replaceContentRegex(content, PATTERN_SPAN_TAG, "");
        return replaceContentRegex(result, PATTERN_SPAN_CLOSE_TAG, "");
    }

    public String removeDivTag(String content) {
        String result = replaceContentRegex(content, PATTERN_DIV_TAG, "");
        return replaceContentRegex(result, PATTERN_DIV_CLOSE_TAG, "");
    }

    public String removeImageTag(String content) {
        return replaceContentRegex(content, PATTERN_IMAGE_TAG, "");
    }

    /**
     * "with" is a replacement string, so "$" and "\" in it are special;
     * "$1" keeps the inner text.
     */
    public String replaceContentRegex(String content, String regex, String with) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(content);
        String result = matcher.replaceAll(with);
        return result;
    }

}
