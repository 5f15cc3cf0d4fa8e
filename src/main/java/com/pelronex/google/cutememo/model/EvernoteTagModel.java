/*
 * Holds one tag row: its guid, name, parent guid, update sequence number, and visible and sync
 * flags. The tag moves between a database Cursor or ContentValues, a Jackson JSON object and a
 * Parcel, with the flags stored as 1 or 0 integers in the database and JSON, and as bytes in the
 * Parcel. The local tagId travels only through the Cursor constructor and the Parcel; neither JSON
 * nor ContentValues carries it, so parsing JSON into an existing model leaves its tagId unchanged.
 */
package com.pelronex.google.cutememo.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public class EvernoteTagModel implements Parcelable {

    private long tagId;
    private String guid;
    private String name;
    private String parentGuid;
    private int updateSequenceNum;
    private boolean visible;
    private boolean isSync;

    /**
     * Defaults are empty strings rather than null, visible, not yet synced, and tagId 0.
     */
    public EvernoteTagModel() {
        tagId = 0;
        guid = "";
        name = "";
        parentGuid = "";
        updateSequenceNum = 0;
        visible = true;
        isSync = false;
    }

    /**
     * Creates a Tag from the current row of a Cursor over the tag table.
     */
    public EvernoteTagModel(Cursor cursor) {
        // Every named column must be in the cursor's projection, and the cursor must already sit
        // on a row.
        tagId = cursor.getLong(cursor.getColumnIndex("tag_id"));
        guid = cursor.getString(cursor.getColumnIndex("guid"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        parentGuid = cursor.getString(cursor.getColumnIndex("parent_guid"));
        updateSequenceNum = cursor.getInt(cursor.getColumnIndex("update_sequence_num"));
        // Only a stored 1 means true; 0 or any other integer reads as false.
        visible = cursor.getInt(cursor.getColumnIndex("is_visible")) == 1;
        isSync = cursor.getInt(cursor.getColumnIndex("is_sync")) == 1;
    }

    /**
     * Expects the parser on START_OBJECT and consumes tokens up to the matching END_OBJECT, then
     * returns true; any other starting token returns false without advancing the parser.
     */
    public boolean parse(JsonParser jParser) {
        try {
            if(jParser.getCurrentToken() != JsonToken.START_OBJECT) {
                return false;
            }

            // Each pass lands on a field name, and the matching case steps once more onto that
            // field's value.
            while(jParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jParser.getCurrentName();
                switch (fieldName) {
                    case "guid":
                        jParser.nextToken();
                        guid = jParser.getText();
                        break;
                    case "name":
                        jParser.nextToken();
                        name = jParser.getText();
                        break;
                    case "parent_guid":
                        jParser.nextToken();
                        parentGuid = jParser.getText();
                        break;
                    case "update_sequence_num":
                        jParser.nextToken();
                        updateSequenceNum = jParser.getIntValue();
                        break;
                    case "is_visible":
                        jParser.nextToken();
                        // As with the database column, only 1 means visible.
                        visible = jParser.getIntValue() == 1;
                        break;
                    case "is_sync":
                        jParser.nextToken();
                        isSync = jParser.getIntValue() == 1;
                        break;
                    default:
                        break;
                }
            }

            return true;
        } catch(Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public long getTagId() {
        return tagId;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getParentGuid() {
        return parentGuid;
    }

    public int getUpdateSequenceNum() {
        return updateSequenceNum;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isSync() { return isSync; }
    public void setIsSync(boolean isSync) { this.isSync = isSync; }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParentGuid(String parentGuid) {
        this.parentGuid = parentGuid;
    }

    public void setUpdateSequenceNum(int updateSequenceNum) {
        this.updateSequenceNum = updateSequenceNum;
    }

    public boolean checkNameIsValid() {
        boolean isValid = true;

        return isValid;
    }

    /**
     * tag_id is left out, so the row key is not part of these values and the caller must supply it
     * separately.
     */
    public ContentValues makeContentValues() {
        ContentValues values = new ContentValues();
        values.put("guid", guid);
        values.put("name", name);
        values.put("parent_guid", parentGuid);
        values.put("update_sequence_num", updateSequenceNum);
        values.put("is_visible", visible ? 1 : 0);
        values.put("is_sync", isSync ? 1 : 0);
        return values;
    }

    /**
     * Writes one object using the same keys parse reads, with booleans as 1 or 0, and returns the
     * same generator; write errors are printed and swallowed.
     */
    public JsonGenerator toJSON(JsonGenerator jsonGen) {
        try {
            jsonGen.writeStartObject();
            jsonGen.writeStringField("guid", guid);
            jsonGen.writeStringField("name", name);
            jsonGen.writeStringField("parent_guid", parentGuid);
            jsonGen.writeNumberField("update_sequence_num", updateSequenceNum);
            jsonGen.writeNumberField("is_visible", visible ? 1 : 0);
            jsonGen.writeNumberField("is_sync", isSync ? 1 : 0);
            jsonGen.writeEndObject();
        } catch(Exception e) {
            e.printStackTrace();
        }

        return jsonGen;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the private Parcel constructor exactly; each boolean is
        // written as one byte.
        dest.writeLong(this.tagId);
        dest.writeString(this.guid);
        dest.writeString(this.name);
        dest.writeString(this.parentGuid);
        dest.writeInt(this.updateSequenceNum);
        dest.writeByte(this.visible ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSync ? (byte) 1 : (byte) 0);
    }

    private EvernoteTagModel(Parcel in) {
        this.tagId = in.readLong();
        this.guid = in.readString();
        this.name = in.readString();
        this.parentGuid = in.readString();
        this.updateSequenceNum = in.readInt();
        // Any nonzero byte reads as true.
        this.visible = in.readByte() != 0;
        this.isSync = in.readByte() != 0;
    }

    /**
     * Lets Android rebuild a tag from a Parcel, for example when it is passed in an Intent or
     * Bundle.
     */
    public static final Parcelable.Creator<EvernoteTagModel> CREATOR = new Parcelable.Creator<EvernoteTagModel>() {
        public EvernoteTagModel createFromParcel(Parcel source) {return new EvernoteTagModel(source);}

        public EvernoteTagModel[] newArray(int size) {return new EvernoteTagModel[size];}
    };
}
