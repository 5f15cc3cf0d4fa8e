/*
 * Holds one memo's text, styling, due date, background, stickers, tags, sync identifiers and
 * timestamps, and converts it between four forms: a database cursor row and ContentValues, Jackson
 * JSON, an Android Parcel, and a copy of another MemoModel. The cursor reader, makeContentValues,
 * the JSON reader and toJSONObject all use the same snake_case keys, so a key renamed in one place
 * has to be renamed in all four. Booleans travel as 1/0 integers and both enums travel as
 * ordinals, so reordering enum constants changes what stored data means. Dates are kept as
 * "yyyy-MM-dd HH:mm:ss" strings, and the helper methods parse or produce that pattern.
 * writeToParcel and the Parcel constructor have to read and write fields in exactly the same
 * order.
 */
package com.pelronex.google.cutememo.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Parcelable so a memo can be passed through Intents or Bundles via CREATOR; the no-arg
 * constructor fills every field, so no field starts null on that path.
 */
public class MemoModel implements Parcelable {
    public static final int DEFAULT_FONT_SIZE = 14;
    public static final int DEFAULT_FONT_COLOR = Color.BLACK;
    public static final int DEFAULT_BACKGROUND_COLOR = Color.RED;
    public static final int DEFAULT_BLACK_WHITE = 200;

    /**
     * Stored by ordinal in the database, JSON and Parcel, so new constants must be appended at the
     * end; inserting one in the middle would shift the meaning of existing rows.
     */
    public enum CREATED_BY {
        CUTE_MEMO,
        EVERNOTE,
        GOOGLE_TASK
    }

    /**
     * Persisted as an ordinal like CREATED_BY: LEFT is 0, CENTER 1, RIGHT 2, and these numbers are
     * what the "text_alignment" column and JSON key hold.
     */
    public enum TEXT_ALIGNMENT {
        LEFT,
        CENTER,
        RIGHT
    }

    private long memoId;
    private String content;
    private int fontSize;
    private int fontColor;
    private boolean isBold;
    private boolean isItalic;
    private boolean isUnderline;
    private String dueDate;
    private boolean isAlarm;
    private TEXT_ALIGNMENT textAlignment;
    private int backgroundColor;
    private int backgroundColorBlackWhite;
    private int backgroundColorAlpha;
    private String backgroundImage;
    /**
     * Not stored in the database row by makeContentValues; it only travels through JSON, Parcel
     * and the copy in parse(MemoModel).
     */
    private ArrayList<StickerPositionModel> stickerPositionModelArrayList;
    private ArrayList<EvernoteTagModel> tagModelArrayList;
    private String title;
    private String evernoteGuid;
    private long updateSequenceNum;
    private String googleTaskId;
    /**
     * Which source the memo came from; persisted as its ordinal under the "creator" key.
     */
    private CREATED_BY CREATEDBY;
    private boolean isSync;
    private boolean isSyncGoogle;
    private boolean isVisible;
    private String createdAt;
    private String updatedAt;

    /**
     * Sets every field to a usable default: strings become empty rather than null and both lists
     * are empty, so getters and serializers can be called right away. The cursor constructor calls
     * this first so that fields it fails to read keep these values.
     */
    public MemoModel() {
        memoId = 0;
        this.content = "";
        this.fontSize = MemoModel.DEFAULT_FONT_SIZE;
        this.fontColor = MemoModel.DEFAULT_FONT_COLOR;
        this.isBold = false;
        this.isItalic = false;
        this.isUnderline = false;
        this.dueDate = "";
        this.isAlarm = false;
        this.textAlignment = TEXT_ALIGNMENT.LEFT;
        this.backgroundColor = MemoModel.DEFAULT_BACKGROUND_COLOR;
        this.backgroundColorBlackWhite = MemoModel.DEFAULT_BLACK_WHITE;
        this.backgroundColorAlpha = 255;
        this.backgroundImage = "";
        this.stickerPositionModelArrayList = new ArrayList<StickerPositionModel>();
        this.tagModelArrayList = new ArrayList<EvernoteTagModel>();
        this.title = "";
        this.evernoteGuid = "";
        this.updateSequenceNum = 0;
        this.googleTaskId = "";
        this.CREATEDBY = CREATED_BY.CUTE_MEMO;
        this.isSync = false;
        this.isSyncGoogle = false;
        this.isVisible = true;
        this.createdAt = "";
        this.updatedAt = "";
    }

    /**
     * Copies another memo's values into this one but keeps this memo's own memoId, and forces both
     * sync flags to false, so the copy counts as not yet synced anywhere. The two lists are cloned
     * with ArrayList.clone, which is a shallow copy: the list objects are new, but the
     * StickerPositionModel and EvernoteTagModel elements are shared with the source. If anything
     * throws, for example a null list in the source, the fields assigned before that point keep
     * their new values and the rest keep their old ones.
     */
    public void parse(MemoModel memoModel) {
        try {
            content = memoModel.getContent();
            fontSize = memoModel.getFontSize();
            fontColor = memoModel.getFontColor();
            isBold = memoModel.isBold();
            isItalic = memoModel.isItalic();
            isUnderline = memoModel.isUnderline();
            dueDate = memoModel.getDueDate();
            isAlarm = memoModel.isAlarm();
            textAlignment = memoModel.getTextAlignment();
            backgroundColor = memoModel.getBackgroundColor();
            backgroundColorBlackWhite = memoModel.getBackgroundColorBlackWhite();
            backgroundColorAlpha = memoModel.getBackgroundColorAlpha();
            backgroundImage = memoModel.getBackgroundImage();
            stickerPositionModelArrayList = (ArrayList<StickerPositionModel>) memoModel.getStickerPositionModelArrayList().clone();
            tagModelArrayList = (ArrayList<EvernoteTagModel>) memoModel.getTagModelArrayList().clone();
            title = memoModel.getTitle();
            evernoteGuid = memoModel.getEvernoteGuid();
            updateSequenceNum = memoModel.getUpdateSequenceNum();
            googleTaskId = memoModel.getGoogleTaskId();
            CREATEDBY = memoModel.getCREATEDBY();
            // Sync state is never copied, whatever the source holds.
            isSync = false;
            isSyncGoogle = false;
            isVisible = memoModel.isVisible();
            createdAt = memoModel.getCreatedAt();
            updatedAt = memoModel.getUpdatedAt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one row at the cursor's current position; the caller must have moved the cursor onto a
     * row first. Reads run in the order shown, and the first one that throws stops the rest, so
     * later fields keep the defaults from this(). The integer flag columns count as true only when
     * they equal 1.
     */
    public MemoModel(Cursor cursor) {
        this();
        try {
            memoId = cursor.getLong(cursor.getColumnIndex("id"));
            content = cursor.getString(cursor.getColumnIndex("content"));
            fontSize = cursor.getInt(cursor.getColumnIndex("font_size"));
            fontColor = cursor.getInt(cursor.getColumnIndex("font_color"));
            isBold = cursor.getInt(cursor.getColumnIndex("is_bold")) == 1;
            isItalic = cursor.getInt(cursor.getColumnIndex("is_italic")) == 1;
            isUnderline = cursor.getInt(cursor.getColumnIndex("is_underline")) == 1;
            dueDate = cursor.getString(cursor.getColumnIndex("due_date"));
            isAlarm = cursor.getInt(cursor.getColumnIndex("is_alarm")) == 1;
            // The stored ordinal indexes values() directly: 2 gives RIGHT, while 3 or a negative
            // number throws and leaves the remaining fields at their defaults.
            textAlignment = TEXT_ALIGNMENT.values()[cursor.getInt(cursor.getColumnIndex("text_alignment"))];
            backgroundColor = cursor.getInt(cursor.getColumnIndex("background_color"));
            backgroundColorBlackWhite = cursor.getInt(cursor.getColumnIndex("background_black_white"));
            backgroundColorAlpha = cursor.getInt(cursor.getColumnIndex("background_alpha"));
            backgroundImage = cursor.getString(cursor.getColumnIndex("background_image"));
            title = cursor.getString(cursor.getColumnIndex("title"));
            evernoteGuid = cursor.getString(cursor.getColumnIndex("evernote_guid"));
            updateSequenceNum = cursor.getLong(cursor.getColumnIndex("update_sequence_number"));
            googleTaskId = cursor.getString(cursor.getColumnIndex("google_task_id"));
            // Same ordinal lookup as text_alignment: 0 is CUTE_MEMO, 1 EVERNOTE, 2 GOOGLE_TASK.
            CREATEDBY = CREATED_BY.values()[cursor.getInt(cursor.getColumnIndex("creator"))];
            isSync = cursor.getInt(cursor.getColumnIndex("is_sync")) == 1;
            isSyncGoogle = cursor.getInt(cursor.getColumnIndex("is_sync_google")) == 1;
            isVisible = cursor.getInt(cursor.getColumnIndex("is_visible")) == 1;
            createdAt = cursor.getString(cursor.getColumnIndex("created_at"));
            updatedAt = cursor.getString(cursor.getColumnIndex("updated_at"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills this memo from a JSON object and expects the parser to already sit on that object's
     * START_OBJECT token; otherwise it returns false without advancing. Each turn of the loop
     * lands on a field-name token, and each case moves to the value with nextToken before reading
     * it. On normal exit the parser rests on this object's END_OBJECT, so a caller walking an
     * array can simply call nextToken for the next memo. Keys that are absent leave their current
     * values, so calling this on a fresh instance gives defaults for missing keys. Any exception
     * returns false and keeps the fields set before it.
     */
    public boolean parse(JsonParser jsonParser) {
        try {
            if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
                return false;
            }

            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jsonParser.getCurrentName();

                // No default branch: a key that isn't listed consumes nothing here, and the loop's
                // next nextToken steps onto that key's value.
                switch (fieldName) {
                    case "content":
                        jsonParser.nextToken();
                        content = jsonParser.getText();
                        break;
                    case "font_size":
                        jsonParser.nextToken();
                        fontSize = jsonParser.getIntValue();
                        break;
                    case "font_color":
                        jsonParser.nextToken();
                        fontColor = jsonParser.getIntValue();
                        break;
                    case "is_bold":
                        jsonParser.nextToken();
                        // Only the number 1 means true; 0, 2 or -1 all give false.
                        isBold = jsonParser.getIntValue() == 1;
                        break;
                    case "is_italic":
                        jsonParser.nextToken();
                        isItalic = jsonParser.getIntValue() == 1;
                        break;
                    case "is_underline":
                        jsonParser.nextToken();
                        isUnderline = jsonParser.getIntValue() == 1;
                        break;
                    case "due_date":
                        jsonParser.nextToken();
                        dueDate = jsonParser.getText();
                        break;
                    case "is_alarm":
                        jsonParser.nextToken();
                        isAlarm = jsonParser.getIntValue() == 1;
                        break;
                    case "text_alignment":
                        jsonParser.nextToken();
                        // Same ordinal mapping as the cursor path: a JSON value of 1 gives CENTER;
                        // 5 throws, which is caught below, and the method returns false.
                        textAlignment = TEXT_ALIGNMENT.values()[jsonParser.getIntValue()];
                        break;
                    case "background_color":
                        jsonParser.nextToken();
                        backgroundColor = jsonParser.getIntValue();
                        break;
                    case "background_black_white":
                        jsonParser.nextToken();
                        backgroundColorBlackWhite = jsonParser.getIntValue();
                        break;
                    case "background_alpha":
                        jsonParser.nextToken();
                        backgroundColorAlpha = jsonParser.getIntValue();
                        break;
                    case "background_image":
                        jsonParser.nextToken();
                        backgroundImage = jsonParser.getText();
                        break;
                    case "title":
                        jsonParser.nextToken();
                        title = jsonParser.getText();
                        break;
                    case "evernote_guid":
                        jsonParser.nextToken();
                        evernoteGuid = jsonParser.getText();
                        break;
                    case "update_sequence_number":
                        jsonParser.nextToken();
                        updateSequenceNum = jsonParser.getLongValue();
                        break;
                    case "google_task_id":
                        jsonParser.nextToken();
                        googleTaskId = jsonParser.getText();
                        break;
                    case "creator":
                        jsonParser.nextToken();
                        CREATEDBY = CREATED_BY.values()[jsonParser.getIntValue()];
                        break;
                    // The value token is consumed so the loop stays aligned, but its content is
                    // dropped: a memo read from JSON is always marked as not synced, matching
                    // parse(MemoModel).
                    case "is_sync":
                        jsonParser.nextToken();
                        isSync = false;
                        break;
                    case "is_sync_google":
                        jsonParser.nextToken();
                        isSyncGoogle = false;
                        break;
                    case "is_visible":
                        jsonParser.nextToken();
                        isVisible = jsonParser.getIntValue() == 1;
                        break;
                    case "created_at":
                        jsonParser.nextToken();
                        createdAt = jsonParser.getText();
                        break;
                    case "updated_at":
                        jsonParser.nextToken();
                        updatedAt = jsonParser.getText();
                        break;
                    // Tags are appended to the existing list rather than replacing it, so parsing
                    // into an instance that already has tags adds to them. Each element is handed
                    // to EvernoteTagModel.parse, positioned on its first token. If an element is
                    // rejected and the parser then sits on END_ARRAY, the inner loop stops here;
                    // without that check, the outer loop's next nextToken would step past the
                    // array's end.
                    case "tag":
                        if (jsonParser.nextToken() == JsonToken.START_ARRAY) {
                            while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                                EvernoteTagModel evernoteTagModel = new EvernoteTagModel();
                                boolean result = evernoteTagModel.parse(jsonParser);
                                if (result) {
                                    tagModelArrayList.add(evernoteTagModel);
                                } else {
                                    if (jsonParser.getCurrentToken() == JsonToken.END_ARRAY) {
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    // Same array walk as for tags. Each sticker starts as a
                    // StickerPositionModel(0, 0) and only takes the values its own parse reads
                    // from the element.
                    case "sticker":
                        if (jsonParser.nextToken() == JsonToken.START_ARRAY) {

                            while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                                StickerPositionModel stickerModel = new StickerPositionModel(0, 0);
                                boolean result = stickerModel.parse(jsonParser);
                                if (result) {
                                    stickerPositionModelArrayList.add(stickerModel);
                                } else {
                                    if (jsonParser.getCurrentToken() == JsonToken.END_ARRAY) {
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        // Null becomes an empty string, so content is never null through this setter; the other
        // String setters don't do this.
        this.content = content != null ? content : "";
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public int getFontColor() {
        return fontColor;
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    public boolean isBold() {
        return isBold;
    }

    /**
     * Flips the flag and returns its new state, so a caller can update a toggle button from the
     * return value; the other toggle methods work the same way.
     */
    public boolean toggleIsBold() {
        isBold = !isBold;
        return isBold;
    }

    public void setIsBold(boolean isBold) {
        this.isBold = isBold;
    }

    public boolean isItalic() {
        return isItalic;
    }

    public boolean toggleIsItalic() {
        isItalic = !isItalic;
        return isItalic;
    }

    public void setIsItalic(boolean isItalic) {
        this.isItalic = isItalic;
    }

    public boolean isUnderline() {
        return isUnderline;
    }

    public void setIsUnderline(boolean isUnderline) {
        this.isUnderline = isUnderline;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    /**
     * Formats epoch milliseconds into the pattern the rest of the class parses, using the device's
     * default time zone. For example, 0 ms in a UTC zone becomes "1970-01-01 00:00:00".
     */
    public void setDueDate(long dueDateMs) {
        Date date = new Date(dueDateMs);
        // format the date
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.dueDate = df.format(date);
    }

    public TEXT_ALIGNMENT getTextAlignment() {
        return textAlignment;
    }

    public void setTextAlignment(TEXT_ALIGNMENT textAlignment) {
        this.textAlignment = textAlignment;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getBackgroundColorBlackWhite() {
        return backgroundColorBlackWhite;
    }

    public void setBackgroundColorBlackWhite(int backgroundColorBlackWhite) {
        this.backgroundColorBlackWhite = backgroundColorBlackWhite;
    }

    public int getBackgroundColorAlpha() {
        return backgroundColorAlpha;
    }

    public void setBackgroundColorAlpha(int backgroundColorAlpha) {
        this.backgroundColorAlpha = backgroundColorAlpha;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers show up in this memo and in
     * anything later written out.
     */
    public ArrayList<StickerPositionModel> getStickerPositionModelArrayList() {
        return stickerPositionModelArrayList;
    }

    public void setStickerPositionModelArrayList(ArrayList<StickerPositionModel> stickerPositionModelArrayList) {
        this.stickerPositionModelArrayList = stickerPositionModelArrayList;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEvernoteGuid() {
        return evernoteGuid;
    }

    public void setEvernoteGuid(String evernoteGuid) {
        this.evernoteGuid = evernoteGuid;
    }

    public String getGoogleTaskId() {
        return googleTaskId;
    }

    public void setGoogleTaskId(String googleTaskId) {
        this.googleTaskId = googleTaskId;
    }

    public CREATED_BY getCREATEDBY() {
        return CREATEDBY;
    }

    public void setCREATEDBY(CREATED_BY CREATEDBY) {
        this.CREATEDBY = CREATEDBY;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getMemoId() {
        return memoId;
    }

    public void setMemoId(long memoId) {
        this.memoId = memoId;
    }

    public boolean isSync() {
        return isSync;
    }

    public void setIsSync(boolean isSync) {
        this.isSync = isSync;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setIsVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    public boolean isAlarm() {
        return isAlarm;
    }

    public void setIsAlarm(boolean isAlarm) {
        this.isAlarm = isAlarm;
    }

    public boolean toggleIsAlarm() {
        isAlarm = !isAlarm;
        return isAlarm;
    }

    /**
     * Converts the stored updatedAt string back to epoch milliseconds in the default time zone.
     * Any parse failure, including an empty or null string, is swallowed and returns 0, so a memo
     * that was never stamped sorts as the oldest.
     */
    public long getUpdatedAtMs() {
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long ms = 0;
        try {
            Date date = parser.parse(this.updatedAt);
            ms = date.getTime();
        } catch (Exception e) {
        }
        return ms;
    }

    public ArrayList<EvernoteTagModel> getTagModelArrayList() {
        return tagModelArrayList;
    }

    public void setTagModelArrayList(ArrayList<EvernoteTagModel> tagModelArrayList) {
        this.tagModelArrayList = tagModelArrayList;
    }

    public long getUpdateSequenceNum() {
        return updateSequenceNum;
    }

    public void setUpdateSequenceNum(long updateSequenceNum) {
        this.updateSequenceNum = updateSequenceNum;
    }

    public boolean isSyncGoogle() {
        return isSyncGoogle;
    }

    public void setIsSyncGoogle(boolean isSyncGoogle) {
        this.isSyncGoogle = isSyncGoogle;
    }

    /**
     * Builds the column values for inserting or updating this memo's row. memoId is not included,
     * and neither are stickers or tags; only scalar fields go in. Enums go in as ordinals and
     * booleans as 1/0, which is what the cursor constructor reads back.
     */
    public ContentValues makeContentValues() {
        ContentValues values = new ContentValues();
        values.put("content", content);
        values.put("font_size", fontSize);
        values.put("font_color", fontColor);
        values.put("is_bold", isBold ? 1 : 0);
        values.put("is_italic", isItalic ? 1 : 0);
        values.put("is_underline", isUnderline ? 1 : 0);
        values.put("due_date", dueDate);
        values.put("is_alarm", isAlarm ? 1 : 0);
        // ordinal() is called without a null check, so textAlignment must be non-null here, unlike
        // in writeToParcel.
        values.put("text_alignment", textAlignment.ordinal());
        values.put("background_color", backgroundColor);
        values.put("background_black_white", backgroundColorBlackWhite);
        values.put("background_alpha", backgroundColorAlpha);
        values.put("background_image", backgroundImage);
        values.put("title", title);
        values.put("evernote_guid", evernoteGuid);
        values.put("google_task_id", googleTaskId);
        values.put("update_sequence_number", updateSequenceNum);
        values.put("creator", CREATEDBY.ordinal());
        values.put("is_sync", isSync ? 1 : 0);
        values.put("is_sync_google", isSyncGoogle ? 1 : 0);
        values.put("is_visible", isVisible ? 1 : 0);
        values.put("created_at", createdAt);
        values.put("updated_at", updatedAt);

        return values;
    }

    /**
     * Builds a debug string of the scalar fields followed by each sticker's own toString, joined
     * with no separator. Tags are not included.
     */
    @Override
    public String toString() {
        String result = "MemoModel{" +
                "memoId=" + memoId +
                ", content='" + content + '\'' +
                ", fontSize=" + fontSize +
                ", fontColor=" + fontColor +
                ", isBold=" + isBold +
                ", isItalic=" + isItalic +
                ", isUnderline=" + isUnderline +
                ", dueDate='" + dueDate + '\'' +
                ", isAlarm=" + isAlarm +
                ", textAlignment=" + textAlignment +
                ", backgroundColor=" + backgroundColor +
                ", backgroundColorBlackWhite=" + backgroundColorBlackWhite +
                ", backgroundColorAlpha=" + backgroundColorAlpha +
                ", backgroundImage='" + backgroundImage + '\'' +
                ", title='" + title + '\'' +
                ", evernoteGuid='" + evernoteGuid + '\'' +
                ", updateSequenceNum='" + updateSequenceNum + '\'' +
                ", googleTaskId='" + googleTaskId + '\'' +
                ", isSync=" + isSync +
                ", isSyncGoogle=" + isSyncGoogle +
                ", creator=" + CREATEDBY +
                ", isVisible=" + isVisible +
                ", createdAt='" + createdAt + '\'' +
                ", updatedAt='" + updatedAt + '\'';

        for (StickerPositionModel model:stickerPositionModelArrayList) {
            result += model.toString();
        }
        result += "}";

        return result;
    }

    /**
     * Writes this memo as one JSON object, using the same keys that parse(JsonParser) reads, with
     * "tag" and "sticker" arrays written last by each element's own toJSON. The generator is
     * returned for chaining. It is not flushed or closed here, and an exception part-way through
     * leaves a partly written object in it.
     */
    public JsonGenerator toJSONObject(JsonGenerator jsonGenerator) {
        try {
            jsonGenerator.writeStartObject();
            jsonGenerator.writeStringField("content", content);
            jsonGenerator.writeNumberField("font_size", fontSize);
            jsonGenerator.writeNumberField("font_color", fontColor);
            jsonGenerator.writeNumberField("is_bold", isBold ? 1 : 0);
            jsonGenerator.writeNumberField("is_italic", isItalic ? 1 : 0);
            jsonGenerator.writeNumberField("is_underline", isUnderline ? 1 : 0);
            jsonGenerator.writeStringField("due_date", dueDate);
            jsonGenerator.writeNumberField("is_alarm", isAlarm ? 1 : 0);
            jsonGenerator.writeNumberField("text_alignment", textAlignment.ordinal());
            jsonGenerator.writeNumberField("background_color", backgroundColor);
            jsonGenerator.writeNumberField("background_black_white", backgroundColorBlackWhite);
            jsonGenerator.writeNumberField("background_alpha", backgroundColorAlpha);
            jsonGenerator.writeStringField("background_image", backgroundImage);
            jsonGenerator.writeStringField("title", title);
            jsonGenerator.writeStringField("evernote_guid", evernoteGuid);
            jsonGenerator.writeNumberField("update_sequence_number", updateSequenceNum);
            jsonGenerator.writeStringField("google_task_id", googleTaskId);
            jsonGenerator.writeNumberField("creator", CREATEDBY.ordinal());
            // Written for completeness, but parse(JsonParser) ignores both sync values and resets
            // them to false.
            jsonGenerator.writeNumberField("is_sync", isSync ? 1 : 0);
            jsonGenerator.writeNumberField("is_sync_google", isSyncGoogle ? 1 : 0);
            jsonGenerator.writeNumberField("is_visible", isVisible ? 1 : 0);
            jsonGenerator.writeStringField("created_at", createdAt);
            jsonGenerator.writeStringField("updated_at", updatedAt);

            jsonGenerator.writeFieldName("tag");
            jsonGenerator.writeStartArray();
            for (EvernoteTagModel tag : tagModelArrayList) {
                tag.toJSON(jsonGenerator);
            }
            jsonGenerator.writeEndArray();

            jsonGenerator.writeFieldName("sticker");
            jsonGenerator.writeStartArray();
            for (StickerPositionModel sticker : stickerPositionModelArrayList) {
                sticker.toJSON(jsonGenerator);
            }
            jsonGenerator.writeEndArray();

            jsonGenerator.writeEndObject();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonGenerator;
    }

    /**
     * Returns null for a null or empty dueDate without trying to parse it, and also returns null
     * when the text doesn't match "yyyy-MM-dd HH:mm:ss"; callers must handle null.
     */
    public Date getDueDateDate() {
        Date date = null;
        if (dueDate != null && !dueDate.isEmpty()) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                date = df.parse(this.dueDate);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is a contract with the Parcel constructor: every write must have a matching
     * read in the same position. Note that isSync is written after evernoteGuid, not next to
     * isSyncGoogle. Enums are written as ordinals, with -1 standing for null so the reader can
     * restore null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.memoId);
        dest.writeString(this.content);
        dest.writeInt(this.fontSize);
        dest.writeInt(this.fontColor);
        dest.writeByte(this.isBold ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isItalic ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isUnderline ? (byte) 1 : (byte) 0);
        dest.writeString(this.dueDate);
        dest.writeByte(this.isAlarm ? (byte) 1 : (byte) 0);
        dest.writeInt(this.textAlignment == null ? -1 : this.textAlignment.ordinal());
        dest.writeInt(this.backgroundColor);
        dest.writeInt(this.backgroundColorBlackWhite);
        dest.writeInt(this.backgroundColorAlpha);
        dest.writeString(this.backgroundImage);
        // Each list is flattened to a typed array and written as a parcelable array; the elements
        // must be Parcelable, and the reader rebuilds them as new ArrayLists.
        dest.writeParcelableArray(stickerPositionModelArrayList.toArray(new StickerPositionModel[stickerPositionModelArrayList.size()]), 0);
        dest.writeParcelableArray(tagModelArrayList.toArray(new EvernoteTagModel[tagModelArrayList.size()]), 0);
        dest.writeString(this.title);
        dest.writeString(this.evernoteGuid);
        dest.writeByte(this.isSync ? (byte) 1 : (byte) 0);
        dest.writeLong(this.updateSequenceNum);
        dest.writeString(this.googleTaskId);
        dest.writeByte(this.isSyncGoogle ? (byte) 1 : (byte) 0);
        dest.writeInt(this.CREATEDBY != null ? this.CREATEDBY.ordinal() : -1);
        dest.writeByte(this.isVisible ? (byte) 1 : (byte) 0);
        dest.writeString(this.createdAt);
        dest.writeString(this.updatedAt);
    }

    /**
     * Reads fields in the exact order writeToParcel wrote them; a mismatch shifts every later
     * value. Unlike the cursor constructor it does not call this(), so every field has to be read
     * here. Every field it lacks would stay null or zero.
     */
    private MemoModel(Parcel in) {
        this.memoId = in.readLong();
        this.content = in.readString();
        this.fontSize = in.readInt();
        this.fontColor = in.readInt();
        this.isBold = in.readByte() != 0;
        this.isItalic = in.readByte() != 0;
        this.isUnderline = in.readByte() != 0;
        this.dueDate = in.readString();
        this.isAlarm = in.readByte() != 0;
        int tmpTextAlignment = in.readInt();
        // -1 is the null marker from writeToParcel; any other value indexes values() directly.
        this.textAlignment = tmpTextAlignment == -1 ? null : TEXT_ALIGNMENT.values()[tmpTextAlignment];
        this.backgroundColor = in.readInt();
        this.backgroundColorBlackWhite = in.readInt();
        this.backgroundColorAlpha = in.readInt();
        this.backgroundImage = in.readString();
        // the lists are written as parcelable arrays, so read them back the same way
        this.stickerPositionModelArrayList = new ArrayList<StickerPositionModel>();
        // The class loader is needed so the Parcel can instantiate StickerPositionModel elements;
        // each element is cast back because the array comes out typed as Parcelable.
        for (Parcelable sticker : in.readParcelableArray(StickerPositionModel.class.getClassLoader())) {
            this.stickerPositionModelArrayList.add((StickerPositionModel) sticker);
        }
        this.tagModelArrayList = new ArrayList<EvernoteTagModel>();
        for (Parcelable tag : in.readParcelableArray(EvernoteTagModel.class.getClassLoader())) {
            this.tagModelArrayList.add((EvernoteTagModel) tag);
        }
        this.title = in.readString();
        this.evernoteGuid = in.readString();
        this.isSync = in.readByte() != 0;
        this.updateSequenceNum = in.readLong();
        this.googleTaskId = in.readString();
        this.isSyncGoogle = in.readByte() != 0;
        int tmpCREATEDBY = in.readInt();
        this.CREATEDBY = tmpCREATEDBY == -1 ? null : CREATED_BY.values()[tmpCREATEDBY];
        this.isVisible = in.readByte() != 0;
        this.createdAt = in.readString();
        this.updatedAt = in.readString();
    }

    /**
     * The Parcelable framework looks up this field by the name CREATOR to rebuild memos;
     * createFromParcel delegates to the private Parcel constructor.
     */
    public static final Parcelable.Creator<MemoModel> CREATOR = new Parcelable.Creator<MemoModel>() {
        @Override
        public MemoModel createFromParcel(Parcel source) {
            return new MemoModel(source);
        }

        @Override
        public MemoModel[] newArray(int size) {
            return new MemoModel[size];
        }
    };

    /**
     * Delegates to Object.equals, so two memos are equal only when they are the same instance;
     * identical field values do not count.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }
}
