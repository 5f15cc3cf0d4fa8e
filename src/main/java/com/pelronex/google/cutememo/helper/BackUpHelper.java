package com.pelronex.google.cutememo.helper;

import android.app.Activity;
import android.util.Log;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.pelronex.google.cutememo.R;
import com.pelronex.google.cutememo.contract.MemoContract;
import com.pelronex.google.cutememo.model.MemoModel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/*
 * This class is only responsible for backing up and restore all the Memo available in the Storage
 *
 *
 */
public class BackUpHelper {
    /**
     * Returns a string resource id, not a count; error_cannot_back_up when FileHelper gives no
     * backup file.
     */
    public static int saveToStorage(ArrayList<MemoModel> memoArrayList) {
        int result_message = R.string.error_cannot_back_up;
        File file = FileHelper.getFileForBackup();
        if (file != null) {
            result_message = saveToStorage(memoArrayList, file);
        }
        return result_message;
    }
    /*
     * Save to be done and the result in the message
     */
    public static int saveToStorage(ArrayList<MemoModel> memoArrayList, File file) {
        Log.i("CUTE_MEMO", "saveToStorage");
        int result_message = R.string.error_cannot_back_up;
        try (FileOutputStream fos = new FileOutputStream(file)) {
            JsonFactory jfactory = new JsonFactory();
            // Writes one JSON array holding one element per memo, each written by the memo itself;
            // an empty list gives "[]".
            JsonGenerator jGenerator = jfactory.createGenerator(fos, JsonEncoding.UTF8);
            jGenerator.writeStartArray();
            for(MemoModel memo : memoArrayList) {
                Log.i ("CUTE_MEMO", "MemoModel = " + memo.toString());
                memo.toJSONObject(jGenerator);
            }
            jGenerator.writeEndArray();
            jGenerator.close();
            // Success is set only after close() returns, so any exception while writing or closing
            // leaves the error id.
            result_message = R.string.back_up_success;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return result_message;
    }

    /*
     * Search for the most updated file in the system
     *
     * Then load the content into database. If there is a duplicate, it will be overwritten
     */
    public static int loadFromStorage(Activity activity, boolean reset) {
        int result_message = R.string.error_no_backup_file;
        File file = FileHelper.getMostUpdateBackup();
        if (file != null) {
            result_message = loadFromFile(activity, file, reset);
        }
        return result_message;
    }

    /*
     * Load from the given file. With reset, the memos are removed once the whole file has parsed,
     * and the parsed ones are then all written as new memos.
     */
    public static int loadFromFile(Activity activity, File file, boolean reset) {
        Log.i ("CUTE_MEMO", "loadFromFile");
        ArrayList<MemoModel> memoArrayList = new ArrayList<MemoModel>();
        MemoContract memoContract = MemoContract.getInstance(activity);
        try (JsonParser jParser = new JsonFactory().createParser(file)) {
            // A file that does not start with an array loads nothing but still reaches
            // restore_success.
            if (jParser.nextToken()== JsonToken.START_ARRAY) {
                while (jParser.nextToken() != JsonToken.END_ARRAY) {
                    MemoModel memo = new MemoModel();
                    // Entries that fail to parse are skipped, and the loop moves on to the next
                    // token.
                    boolean isSuccess = memo.parse(jParser);
                    if (isSuccess) {
                        Log.i ("CUTE_MEMO", "MemoModel = " + memo.toString());
                        // A match is searched by Evernote guid, first among memos and then among
                        // those taken from Google Task. The existing record takes the parsed
                        // values and keeps its id, so the later save updates it; its images are
                        // deleted.
                        MemoModel existMemo = memoContract.get(memo.getEvernoteGuid());
                        if (existMemo != null) {
                            existMemo.parse(memo);
                            memo = existMemo;
                            FileHelper.deleteTheImages(memo.getMemoId());
                        } else {
                            // Try to check if this one is already dumped from Google Task
                            existMemo = memoContract.getFromGoogleTask(memo.getEvernoteGuid());
                            if (existMemo != null) {
                                existMemo.parse(memo);
                                memo = existMemo;
                                FileHelper.deleteTheImages(memo.getMemoId());
                            }
                        }
                        memoArrayList.add(memo);
                    }
                }
            }
            jParser.close();
        } catch (Exception exception) {
            exception.printStackTrace();
            // Any error returns before the save loop, so no entry from this file is written.
            return R.string.error_cannot_restore;
        }
        if (reset) {
            memoContract.removeAllMemo();
            for (MemoModel memo : memoArrayList) {
                memo.setMemoId(0);
            }
        }
        //Large load and replace
        ArrayList<Long> memoIdList = new ArrayList<Long>();
        // Saving starts only after the whole file has parsed, in file order.
        for (int i = 0; i < memoArrayList.size(); i++) {
            MemoModel memo = memoArrayList.get(i);
            memo = memoContract.save(memo);
            memoIdList.add(memo.getMemoId());
        }
        int result_message = R.string.restore_success;
        return result_message;
    }

}
