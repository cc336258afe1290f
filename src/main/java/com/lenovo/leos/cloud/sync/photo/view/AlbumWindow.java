/*
 * A popup spinner menu for album actions, built with two entries, rename and delete, at the
 * positions given by the constants. Item clicks are forwarded to the OperateListener. bind stores
 * the album the caller is acting on so the listener can read it back through getBindedAlbum.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.view.SpinnerPopupWindow;
import com.lenovo.leos.cloud.sync.photo.domain.Album;

public class AlbumWindow extends SpinnerPopupWindow implements SpinnerPopupWindow.OnItemClickListener {

    private OperateListener operateListener;
    public static final int RENAME_LOCATION = 0;
    public static final int DELETE_LOCATION = 1;

    public AlbumWindow(Context context) {
        super(context);
        addItem(RENAME_LOCATION, context.getString(R.string.photo_album_rename));
        addItem(DELETE_LOCATION, context.getString(R.string.photo_album_delete));
        setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(int location) {
        // Clicks that arrive before a listener is set are dropped.
        if (operateListener == null) {
            return;
        }
        // Any location other than the two constants does nothing.
        switch (location) {
            case RENAME_LOCATION:
                this.operateListener.onRenameAlbum();
                break;
            case DELETE_LOCATION:
                this.operateListener.onDeleteAlbum();
                break;
        }
    }

    private Album bindedAlbum;

    /** The album the rename and delete items act on, the one the window was opened for. */
    public void bind(Album album) {
        bindedAlbum = album;
    }

    public Album getBindedAlbum() {
        return bindedAlbum;
    }

    public void setOperateListener(OperateListener operateListener) {
        this.operateListener = operateListener;
    }

    /**
     * The window itself only calls the rename and delete callbacks.
     */
    public interface OperateListener {
        public void onRenameAlbum();

        public void onDeleteAlbum();

        public void onCreateAlbum();
    }
}
