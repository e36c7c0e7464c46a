package ch.miretec.ilp.base.license;

import java.util.ArrayList;

public class FileList {

    private ArrayList<FileDownload> files;

    private ResponseMeta meta;



    public FileList() {
        super();
    }

    public FileList(org.json.JSONObject jo) {
        this();
        this.files = new ArrayList<>();
        // Files may be a list or a single object. If optJSONArray gives null, the single object becomes the
        // only entry. Null entries are skipped.
        org.json.JSONArray myarr_Files = jo.optJSONArray("Files");
        if (myarr_Files != null) {
            int n = myarr_Files.length();
            for (int i = 0; i < n; i++) {
                org.json.JSONObject jo2 = myarr_Files.optJSONObject(i);
                if (jo2 != null) {
                    files.add(new FileDownload(jo2));
                }
            }
        } else {
            org.json.JSONObject jo1 = jo.optJSONObject("Files");
            if (jo1 != null)
                files.add(new FileDownload(jo1));
        }
        // meta is read under a lowercase key, while Files is capitalized.
        this.meta = new ResponseMeta(jo.optJSONObject("meta"));
    }

    /**
     * Returns the internal list, not a copy.
     */
    public ArrayList<FileDownload> getFiles() {
        return this.files;
    }

    public ResponseMeta getMeta() {
        return this.meta;
    }


}
