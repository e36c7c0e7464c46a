package ch.miretec.ilp.base.license;

import java.util.ArrayList;

public class FileList {

    private ArrayList<FileDownload> files;

    private ResponseMeta meta;



    public FileList() {
        super();
    }

    public FileList(org.e.c_2 jo) {
        this();
        this.files = new ArrayList<>();
        // Files may be a list or a single object. If n gives null, the single object becomes the
        // only entry. Null entries are skipped.
        org.e.a_2 myarr_Files = jo.n("Files");
        if (myarr_Files != null) {
            int n = myarr_Files.a();
            for (int i = 0; i < n; i++) {
                org.e.c_2 jo2 = myarr_Files.g(i);
                if (jo2 != null) {
                    files.add(new FileDownload(jo2));
                }
            }
        } else {
            org.e.c_2 jo1 = jo.o("Files");
            if (jo1 != null)
                files.add(new FileDownload(jo1));
        }
        // meta is read under a lowercase key, while Files is capitalized.
        this.meta = new ResponseMeta(jo.o("meta"));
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
