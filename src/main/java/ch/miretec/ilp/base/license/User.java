package ch.miretec.ilp.base.license;

public class User {

    private double id;

    private String email;

    private String persId;



    public User() {
        super();
    }

    /**
     * Reads ID, Email and PersId. None of them has a getter.
     */
    public User(org.e.c_2 jo) {
        this();
        this.id = jo.l("ID");
        this.email = jo.p("Email");
        this.persId = jo.p("PersId");
    }


}
