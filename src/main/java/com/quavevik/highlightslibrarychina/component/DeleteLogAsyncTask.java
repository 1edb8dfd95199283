package com.quavevik.highlightslibrarychina.component;

/**
 * Posts the delete log in params[0], the "book_deleteRecode" backlog
 * {recode_type:"BookDownloadLog", id, item:[…]}, as sendVideoReadDataAsyncTask posts the watch log:
 * "0000" or "0002" clears the backlog, "0001" replaces it with the returned items, no reply keeps it.
 */
public class DeleteLogAsyncTask extends sendVideoReadDataAsyncTask {
    public DeleteLogAsyncTask() {
        super("bookdownloadlog", "BookDownloadLog", "book_deleteRecode");
    }
}
