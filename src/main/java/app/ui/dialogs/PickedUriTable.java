/*
 * Broadcast payload from the single media picker: a Hashtable mapping "URIS" to the URI list, also
 * keeping the activity and list as fields.
 */
package app.ui.dialogs;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Picked uri table.
 */
class PickedUriTable extends Hashtable {
    final MediaPickerActivity activity;
    final ArrayList uris;

    PickedUriTable(MediaPickerActivity activity, ArrayList uris) {
        super();

        this.activity = activity;
        this.uris = uris;

        put("URIS", uris);
    }
}
