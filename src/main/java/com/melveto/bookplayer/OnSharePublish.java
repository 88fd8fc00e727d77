/*
 * Callback for a share flow: receives the published ShareDTO, or a cancellation.
 */
package com.melveto.bookplayer;

import com.melveto.mylibrary.dto.ShareDTO;

public interface OnSharePublish {
    void onPublish(ShareDTO shared);

    void onCancel();
}
