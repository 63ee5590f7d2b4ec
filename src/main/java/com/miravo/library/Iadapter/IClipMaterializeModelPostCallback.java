/*
 * Callbacks for a clip materialize request: the parsed clip list, the failure, and an existence
 * check by clip id.
 */
package com.miravo.library.Iadapter;

import org.json.JSONArray;

public interface IClipMaterializeModelPostCallback {
    boolean onClipMaterializedExists(String clipId);
    void onClipMaterializePostResult(String stuntClipID, String entourageIDs, JSONArray clipList, String section, String position);
    void onClipMaterializePostException(Exception e);
}
