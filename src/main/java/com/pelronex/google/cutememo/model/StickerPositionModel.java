/*
 * Records where one sticker sits on a memo's canvas: integer x and y plus a scale factor, tied to
 * a sticker id and a memo id. It moves between a database Cursor or ContentValues, a Jackson JSON
 * object and a Parcel. The JSON form carries only the sticker id, position and scale, so memoId
 * comes from the constructor, the database row or the Parcel.
 */
package com.pelronex.google.cutememo.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

/**
 * StickerをCanvasに配置する際に位置情報を保持するModel.
 */
public class StickerPositionModel implements Parcelable {

    private int stickerId;
    private long memoId;
    private int positionX;
    private int positionY;
    private float scale;

    /**
     * A new sticker starts at position (0, 0) with scale 1.
     */
    public StickerPositionModel(int stickerId, long memoId) {
        this.stickerId = stickerId;
        this.memoId = memoId;
        this.positionX = 0;
        this.positionY = 0;
        this.scale = 1f;
    }

    public StickerPositionModel(Cursor cursor) {
        memoId = cursor.getLong(cursor.getColumnIndex("memo_id"));
        stickerId = cursor.getInt(cursor.getColumnIndex("sticker_id"));
        positionX = cursor.getInt(cursor.getColumnIndex("pos_x"));
        positionY = cursor.getInt(cursor.getColumnIndex("pos_y"));
        scale = cursor.getFloat(cursor.getColumnIndex("scale"));
        // A stored scale of 0 is treated as unset and becomes 1, so a model read from a row never
        // has scale 0.
        if(scale == 0f) {
            scale = 1f; // 未設定の場合のための初期値は1f
        }
    }

    /**
     * The parser must sit on START_OBJECT. Reads up to the matching END_OBJECT and returns true;
     * returns false if it starts elsewhere or an error is caught, and fields already set keep
     * their new values.
     */
    public boolean parse(JsonParser jParser) {
        try {
            if(jParser.getCurrentToken() != JsonToken.START_OBJECT) {
                return false;
            }

            // Each pass lands on a field name and the matching case advances onto its value; there
            // is no memo_id case, so memoId stays as it was.
            while(jParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jParser.getCurrentName();
                switch (fieldName) {
                    case "sticker_id":
                        jParser.nextToken();
                        stickerId = jParser.getIntValue();
                        break;
                    case "pos_x":
                        jParser.nextToken();
                        positionX = jParser.getIntValue();
                        break;
                    case "pos_y":
                        jParser.nextToken();
                        positionY = jParser.getIntValue();
                        break;
                    case "scale":
                        jParser.nextToken();
                        // Read as a float; unlike the Cursor path, a 0 here is kept as is.
                        scale = jParser.getFloatValue();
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

    public int getStickerId() {
        return stickerId;
    }

    public long getMemoId() {
        return memoId;
    }

    public int getPositionX() {
        return positionX;
    }

    public int getPositionY() {
        return positionY;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setStickerId(int stickerId) {
        this.stickerId = stickerId;
    }

    public void setMemoId(long memoId) {
        this.memoId = memoId;
    }

    public void setPositionX(int positionX) {
        this.positionX = positionX;
    }

    public void setPositionY(int positionY) {
        this.positionY = positionY;
    }

    /**
     * Includes memo_id, unlike the JSON form, so the stored row keeps its link to the memo.
     */
    public ContentValues makeContentValues() {
        ContentValues values = new ContentValues();
        values.put("memo_id", memoId);
        values.put("sticker_id", stickerId);
        values.put("pos_x", positionX);
        values.put("pos_y", positionY);
        values.put("scale", scale);
        return values;
    }


    @Override
    public String toString() {
        // Debug text listing every field.
        return "StickerPositionModel{" +
                "stickerId=" + stickerId +
                ", memoId=" + memoId +
                ", positionX=" + positionX +
                ", positionY=" + positionY +
                ", scale=" + scale +
                '}';
    }

    /**
     * Writes the same keys parse reads, leaves out memo_id, and returns the generator; write
     * errors are printed and swallowed.
     */
    public JsonGenerator toJSON(JsonGenerator jsonGen) {
        try {
            jsonGen.writeStartObject();
            jsonGen.writeNumberField("sticker_id", stickerId);
            jsonGen.writeNumberField("pos_x", positionX);
            jsonGen.writeNumberField("pos_y", positionY);
            jsonGen.writeNumberField("scale", scale);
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
        // Order must mirror the private Parcel constructor: sticker id, memo id, x, y, scale.
        dest.writeInt(this.stickerId);
        dest.writeLong(this.memoId);
        dest.writeInt(this.positionX);
        dest.writeInt(this.positionY);
        dest.writeFloat(this.scale);
    }

    private StickerPositionModel(Parcel in) {
        this.stickerId = in.readInt();
        this.memoId = in.readLong();
        this.positionX = in.readInt();
        this.positionY = in.readInt();
        this.scale = in.readFloat();
    }

    /**
     * Rebuilds the model from a Parcel for Android's Parcelable machinery.
     */
    public static final Parcelable.Creator<StickerPositionModel> CREATOR = new Parcelable.Creator<StickerPositionModel>() {
        public StickerPositionModel createFromParcel(Parcel source) {return new StickerPositionModel(source);}

        public StickerPositionModel[] newArray(int size) {return new StickerPositionModel[size];}
    };
}
