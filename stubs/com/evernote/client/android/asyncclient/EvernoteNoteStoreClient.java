// Stand-in for Evernote's Android SDK note store. Evernote's service can't be reached here, so an
// in-process store stands in for the account: notebooks, tags and notes with the guids it assigns
// and an update sequence number that rises with each change. Work runs on a background thread and
// the callbacks come on the main thread.
package com.evernote.client.android.asyncclient;

import android.os.Handler;
import android.os.Looper;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Tag;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class EvernoteNoteStoreClient {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * The store starts empty, without the default notebook that every real account has.
     */
    private static final Map<String, Notebook> NOTEBOOKS = new LinkedHashMap<>();
    private static final Map<String, Tag> TAGS = new LinkedHashMap<>();
    private static final Map<String, Note> NOTES = new LinkedHashMap<>();
    private static int updateCount;

    static <T> Future<T> submit(Callable<T> work, EvernoteCallback<T> callback) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        return EXECUTOR.submit(() -> {
            try {
                T result;
                synchronized (NOTES) {
                    result = work.call();
                }
                if (callback != null) {
                    mainThread.post(() -> callback.onSuccess(result));
                }
                return result;
            } catch (Exception e) {
                if (callback != null) {
                    mainThread.post(() -> callback.onException(e));
                }
                throw e;
            }
        });
    }

    public Future<List<Notebook>> listNotebooksAsync(EvernoteCallback<List<Notebook>> callback) {
        return submit(() -> {
            List<Notebook> notebooks = new ArrayList<>();
            for (Notebook notebook : NOTEBOOKS.values()) {
                notebooks.add(new Notebook(notebook));
            }
            return notebooks;
        }, callback);
    }

    public Future<Notebook> createNotebookAsync(Notebook notebook, EvernoteCallback<Notebook> callback) {
        return submit(() -> {
            for (Notebook existing : NOTEBOOKS.values()) {
                // Only a missing or case-insensitively repeated name is refused here; the service
                // also checks the name's length and pattern.
                requireDifferentName(existing.getName(), notebook.getName(), "Notebook.name");
            }
            Notebook stored = new Notebook(notebook);
            stored.setGuid(UUID.randomUUID().toString());
            stored.setUpdateSequenceNum(++updateCount);
            NOTEBOOKS.put(stored.getGuid(), stored);
            return new Notebook(stored);
        }, callback);
    }

    public Future<List<Tag>> listTagsAsync(EvernoteCallback<List<Tag>> callback) {
        return submit(() -> {
            List<Tag> tags = new ArrayList<>();
            for (Tag tag : TAGS.values()) {
                tags.add(new Tag(tag));
            }
            return tags;
        }, callback);
    }

    public Future<Tag> createTagAsync(Tag tag, EvernoteCallback<Tag> callback) {
        return submit(() -> {
            for (Tag existing : TAGS.values()) {
                requireDifferentName(existing.getName(), tag.getName(), "Tag.name");
            }
            Tag stored = new Tag(tag);
            stored.setGuid(UUID.randomUUID().toString());
            stored.setUpdateSequenceNum(++updateCount);
            TAGS.put(stored.getGuid(), stored);
            return new Tag(stored);
        }, callback);
    }

    public Future<Integer> updateTagAsync(Tag tag, EvernoteCallback<Integer> callback) {
        return submit(() -> {
            // Only the name is taken from the given tag; the service also applies a changed parent
            // guid.
            Tag stored = TAGS.get(tag.getGuid());
            if (stored == null) {
                throw notFound("Tag.guid", tag.getGuid());
            }
            for (Tag existing : TAGS.values()) {
                if (existing != stored) {
                    requireDifferentName(existing.getName(), tag.getName(), "Tag.name");
                }
            }
            stored.setName(tag.getName());
            stored.setUpdateSequenceNum(++updateCount);
            return stored.getUpdateSequenceNum();
        }, callback);
    }

    /** Notes of the filter's notebook (all notebooks without one), deleted ones left out. */
    public Future<NoteList> findNotesAsync(NoteFilter filter, int offset, int maxNotes,
            EvernoteCallback<NoteList> callback) {
        return submit(() -> {
            List<Note> found = new ArrayList<>();
            for (Note note : NOTES.values()) {
                // Only the filter's notebook guid is read; its words, tag guids, order and
                // inactive flag have no effect here, unlike the service.
                if (note.getDeleted() == 0 && (filter.getNotebookGuid() == null
                        || filter.getNotebookGuid().equals(note.getNotebookGuid()))) {
                    found.add(note);
                }
            }
            NoteList list = new NoteList();
            list.setStartIndex(offset);
            list.setTotalNotes(found.size());
            list.setNotes(new ArrayList<>());
            for (int i = offset; i < found.size() && i < offset + maxNotes; i++) {
                Note note = new Note(found.get(i));
                note.setContent(null);
                list.addToNotes(note);
            }
            list.setUpdateCount(updateCount);
            return list;
        }, callback);
    }

    public Future<Note> getNoteAsync(String guid, boolean withContent, boolean withResourcesData,
            boolean withResourcesRecognition, boolean withResourcesAlternateData, EvernoteCallback<Note> callback) {
        // The three resource flags have no effect in this stub.
        return submit(() -> {
            Note note = new Note(storedNote(guid));
            if (!withContent) {
                note.setContent(null);
            }
            return note;
        }, callback);
    }

    /** A note without a notebook goes to the first one, as to the service's default notebook. */
    public Future<Note> createNoteAsync(Note note, EvernoteCallback<Note> callback) {
        return submit(() -> {
            Note stored = new Note(note);
            stored.setGuid(UUID.randomUUID().toString());
            if (!stored.isSetNotebookGuid()) {
                if (NOTEBOOKS.isEmpty()) {
                    throw new EDAMUserException(EDAMErrorCode.DATA_REQUIRED);
                }
                stored.setNotebookGuid(NOTEBOOKS.keySet().iterator().next());
            } else if (!NOTEBOOKS.containsKey(stored.getNotebookGuid())) {
                throw notFound("Note.notebookGuid", stored.getNotebookGuid());
            }
            stored.setCreated(System.currentTimeMillis());
            if (!stored.isSetAttributes()) {
                // The service gives every note its attributes, empty where nothing is set.
                stored.setAttributes(new NoteAttributes());
            }
            return save(stored);
        }, callback);
    }

    public Future<Note> updateNoteAsync(Note note, EvernoteCallback<Note> callback) {
        return submit(() -> {
            Note stored = new Note(storedNote(note.getGuid()));
            if (note.isSetTitle()) stored.setTitle(note.getTitle());
            if (note.isSetContent()) stored.setContent(note.getContent());
            if (note.isSetTagGuids()) stored.setTagGuids(note.getTagGuids());
            if (note.isSetAttributes()) stored.setAttributes(note.getAttributes());
            if (note.isSetNotebookGuid()) stored.setNotebookGuid(note.getNotebookGuid());
            stored.setDeleted(note.getDeleted());
            return save(stored);
        }, callback);
    }

    public Future<Integer> deleteNoteAsync(String guid, EvernoteCallback<Integer> callback) {
        return submit(() -> {
            Note stored = storedNote(guid);
            stored.setDeleted(System.currentTimeMillis());
            stored.setUpdateSequenceNum(++updateCount);
            return stored.getUpdateSequenceNum();
        }, callback);
    }

    private static Note save(Note note) throws EDAMNotFoundException, EDAMUserException {
        if (note.isSetContent()) {
            requireWellFormed(note.getContent());
        }
        if (note.isSetTagGuids()) {
            for (String tagGuid : note.getTagGuids()) {
                if (!TAGS.containsKey(tagGuid)) {
                    throw notFound("Note.tagGuids", tagGuid);
                }
            }
        }
        note.setUpdated(System.currentTimeMillis());
        note.setUpdateSequenceNum(++updateCount);
        NOTES.put(note.getGuid(), note);
        return new Note(note);
    }

    /** The service refuses note content that is not well-formed XML. */
    private static void requireWellFormed(String content) throws EDAMUserException {
        try {
            org.xmlpull.v1.XmlPullParser parser = android.util.Xml.newPullParser();
            parser.setInput(new java.io.StringReader(content));
            // Only well-formedness is checked here; the service also validates the content against
            // the ENML DTD.
            while (parser.next() != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) { }
        } catch (Exception e) {
            EDAMUserException invalid = new EDAMUserException(EDAMErrorCode.ENML_VALIDATION);
            invalid.setParameter("Note.content");
            throw invalid;
        }
    }

    private static Note storedNote(String guid) throws EDAMNotFoundException {
        Note note = guid == null ? null : NOTES.get(guid);
        if (note == null) {
            throw notFound("Note.guid", guid);
        }
        return note;
    }

    private static EDAMNotFoundException notFound(String identifier, String key) {
        EDAMNotFoundException notFound = new EDAMNotFoundException();
        notFound.setIdentifier(identifier);
        notFound.setKey(key);
        return notFound;
    }

    private static void requireDifferentName(String existing, String name, String parameter)
            throws EDAMUserException {
        if (name == null) {
            throw new EDAMUserException(EDAMErrorCode.DATA_REQUIRED);
        }
        if (existing.equalsIgnoreCase(name)) {
            EDAMUserException conflict = new EDAMUserException(EDAMErrorCode.DATA_CONFLICT);
            conflict.setParameter(parameter);
            throw conflict;
        }
    }
}
