package com.pelronex.google.cutememo.helper;

import com.evernote.edam.type.Note;
import com.pelronex.google.cutememo.model.MemoModel;

/*
 * Evernote Note Builder
 * This class is responsible for building an Evernote Note from Memo Model
 */
public class EvernoteNoteBuilder {

    /**
     * Only content and guid are set; the title and other fields keep Note defaults.
     */
    public static Note buildEvernoteNote(MemoModel memoModel) {
        Note note = new Note();
        EvernoteContentParseHelper evernoteContentParseHelper = new EvernoteContentParseHelper();
        String content = evernoteContentParseHelper.parseToEvernoteFormat(memoModel);
        note.setContent(content);
        note.setGuid(memoModel.getEvernoteGuid());

        return note;
    }
}
