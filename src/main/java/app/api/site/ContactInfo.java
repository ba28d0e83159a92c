/*
 * A contact record that adds seven strings after the GUID and name of BaseRecord: name, phone,
 * email, address, website, fax and note, in that order. toFields writes them in that order and the
 * array constructor reads them back in the same order. Fields missing from the end of the array
 * keep their empty-string defaults.
 */
package app.api.site;

public class ContactInfo extends BaseRecord {
    /** Name of the person for this contact entry. */
    private String contactName = "";

    /** Phone number of the person for this contact entry. */
    private String contactPhone = "";

    /** Email address associated with this contact entry. */
    private String contactEmail = "";

    /** Address associated with this contact entry. */
    private String contactAddress = "";

    /** An internet address associated with this contact entry. */
    private String contactWebsite = "";

    /**
     * Set only by the array constructor; toFields and toString write it out.
     */
    private String contactFax = "";

    private String contactNote = "";

    /** Creates the specified contact entry. */
    public ContactInfo(String guid) {
        super(guid);
    }
    @Override protected int getFieldCount() {
        // The 7 must match the number of slots filled in toFields, giving 9 fields in all; adding
        // a contact field means changing both.
        return super.getFieldCount() + 7;
    }

    @Override String[] toFields(String[] reuse) {
        // The reused array is cleared to null and sized to at least 9 before the base class writes
        // the GUID and name into slots 0 and 1.
        String[] fields = super.toFields(resizeArray(reuse, getFieldCount()));
        int i = super.getFieldCount();

        fields[i++] = contactName;
        fields[i++] = contactPhone;
        fields[i++] = contactEmail;
        fields[i++] = contactAddress;
        fields[i++] = contactWebsite;
        fields[i++] = contactFax;
        fields[i++] = contactNote;
        return fields;
    }

    public String getContactPhone(){
        return contactPhone;
    }

    public String getContactEmail(){
        return contactEmail;
    }

    public String getContactNote(){
        return contactNote;
    }

    public String getContactName(){
        return contactName;
    }

    public String getContactAddress(){
        return contactAddress;
    }

    public String getContactWebsite(){
        return contactWebsite;
    }

    /**
     * The contact setters store the value as given, so, unlike setName, a null is kept as null
     * rather than turned into "".
     */
    public void setContactPhone(String phone) {
        this.contactPhone = phone;
    }

    public void setContactEmail(String email) {
        this.contactEmail = email;
    }

    public void setContactNote(String note) {
        this.contactNote = note;
    }

    public void setContactName(String name) {
        this.contactName = name;
    }

    public void setContactAddress(String address) { this.contactAddress = address; }

    public void setContactWebsite(String website) { this.contactWebsite = website; }

    @Override public String toString() {
        return super.toString() + "{" + contactName + '/' + contactPhone + '/' + contactEmail + "/"+ contactAddress + "/"
                + contactWebsite + "/" + contactFax + "/" + contactNote + "}";
    }

    ContactInfo(String[] fields) throws SiteFormatException {
        super(fields);
        // Every contact field is optional and read in turn. With 4 entries, for example,
        // contactName and contactPhone are set and the other five stay "".
        int nextField = super.getFieldCount();
        if (fields.length > nextField) {
            contactName = fields[nextField++];
        }
        if (fields.length > nextField) {
            contactPhone = fields[nextField++];
        }
        if (fields.length > nextField) {
            contactEmail = fields[nextField++];
        }
        if (fields.length > nextField) {
            contactAddress = fields[nextField++];
        }
        if (fields.length > nextField) {
            contactWebsite = fields[nextField++];
        }
        if (fields.length > nextField) {
            contactFax = fields[nextField++];
        }
        if (fields.length > nextField){
            contactNote = fields[nextField++];
        }
    }
}
