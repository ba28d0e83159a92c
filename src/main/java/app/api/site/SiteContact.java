/*
 * Holds one site contact record: the base record's own columns followed by ten contact columns in
 * a fixed order. parse splits a delimited line with RecordFormat and hands the array to the
 * constructor, which reads siteId, firstName, lastName, email, address, city, state, zip and
 * country as required columns and extra as an optional last column. serialize reverses this,
 * letting the base class fill its columns before toFields writes the contact columns at the same
 * positions. getFieldCount is the shared width both directions rely on, so column order and count
 * must change together in the constructor and toFields.
 */
package app.api.site;

public class SiteContact extends BaseRecord {
    private String address;
    private String city;
    private String country;
    private String email;
    private String extra;
    private String firstName;
    private String lastName;
    private String siteId;
    private String state;
    private String zip;

    /**
     * The two cursors leapfrog so every column sits one past the previous; with a base width of 3,
     * siteId is read from index 3, country from 11 and extra from 12. Each required column throws
     * SiteFormatException naming the first one the array is too short to hold.
     */
    private SiteContact(String[] strArr) throws SiteFormatException {
        super(strArr);
        int fld = super.getFieldCount();
        int nxt = fld + 1;
        if (strArr.length <= fld) {
            throw new SiteFormatException("Missing SiteID");
        }
        this.siteId = strArr[fld];
        fld = nxt + 1;
        if (strArr.length <= nxt) {
            throw new SiteFormatException("Missing FirstName");
        }
        this.firstName = strArr[nxt];
        nxt = fld + 1;
        if (strArr.length <= fld) {
            throw new SiteFormatException("Missing LastName");
        }
        this.lastName = strArr[fld];
        fld = nxt + 1;
        if (strArr.length <= nxt) {
            throw new SiteFormatException("Missing Email");
        }
        this.email = strArr[nxt];
        nxt = fld + 1;
        if (strArr.length <= fld) {
            throw new SiteFormatException("Missing Address");
        }
        this.address = strArr[fld];
        fld = nxt + 1;
        if (strArr.length <= nxt) {
            throw new SiteFormatException("Missing City");
        }
        this.city = strArr[nxt];
        nxt = fld + 1;
        if (strArr.length <= fld) {
            throw new SiteFormatException("Missing StateOrProvince");
        }
        this.state = strArr[fld];
        fld = nxt + 1;
        if (strArr.length <= nxt) {
            throw new SiteFormatException("Missing ZipOrPostalCode");
        }
        this.zip = strArr[nxt];
        nxt = fld + 1;
        if (strArr.length <= fld) {
            throw new SiteFormatException("Missing Country");
        }
        this.country = strArr[fld];
        // Extra is optional: an array that ends right after country leaves it null instead of
        // failing.
        if (strArr.length > nxt) {
            this.extra = strArr[nxt];
        }
    }

    public static SiteContact parse(String str) throws SiteFormatException {
        return new SiteContact(RecordFormat.splitFields(str));
    }

    public void setZip(String p_zip) {
        this.zip = p_zip;
    }

    public String serialize() {
        // Sizes the array to the full width so the base fields and all ten contact fields have a
        // slot before they are joined.
        return RecordFormat.joinFields(toFields(new String[getFieldCount()]));
    }

    @Override
    protected int getFieldCount() {
        // Ten contact columns, siteId through extra, follow the base record's columns; the
        // constructor and toFields both depend on this count.
        return super.getFieldCount() + 10;
    }

    @Override
    String[] toFields(String[] strArr) {
        // The base class writes its columns first; the contact columns start at the base width,
        // matching the order the constructor reads them in.
        strArr = super.toFields(resizeArray(strArr, getFieldCount()));
        int fld = super.getFieldCount();
        int nxt = fld + 1;
        strArr[fld] = this.siteId;
        fld = nxt + 1;
        strArr[nxt] = this.firstName;
        nxt = fld + 1;
        strArr[fld] = this.lastName;
        fld = nxt + 1;
        strArr[nxt] = this.email;
        nxt = fld + 1;
        strArr[fld] = this.address;
        fld = nxt + 1;
        strArr[nxt] = this.city;
        nxt = fld + 1;
        strArr[fld] = this.state;
        fld = nxt + 1;
        strArr[nxt] = this.zip;
        strArr[fld] = this.country;
        // With base width b, country lands at b+8 and extra at b+9, the last slot of the b+10
        // array.
        strArr[fld + 1] = this.extra;
        return strArr;
    }

    public String getAddress() {
        return this.address;
    }

    public String getExtra() {
        return this.extra;
    }

    public String getCity() {
        return this.city;
    }

    public String getCountry() {
        return this.country;
    }

    public String getEmail() {
        return this.email;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    /**
     * Prefers the base record's name when it is non-empty and otherwise builds "first last" from
     * the contact fields.
     */
    public String getDisplayName() {
        String str = getName();
        if (str != null && str.length() != 0) {
            return str;
        }
        return this.firstName + " " + this.lastName;
    }

    public String getState() {
        return this.state;
    }

    public String getZip() {
        return this.zip;
    }

    public void setAddress(String str) {
        this.address = str;
    }

    public void setExtra(String str) {
        this.extra = str;
    }

    public void setCity(String str) {
        this.city = str;
    }

    public void setCountry(String str) {
        this.country = str;
    }

    public void setEmail(String str) {
        this.email = str;
    }

    public void setFirstName(String str) {
        this.firstName = str;
    }

    public void setLastName(String str) {
        this.lastName = str;
    }

    public void loadFrom(String str) {
        // Only stores the string as the base record's name, which getDisplayName then prefers over
        // first and last name.
        setName(str);
    }

    public void setState(String str) {
        this.state = str;
    }

    @Override
    public String toString() {
        // A comma-joined debug string that adds the display name as a column, so its layout
        // differs from serialize and cannot be fed back to parse.
        return getGuid() + "," + this.siteId + "," + getDisplayName() + "," + this.firstName + "," + this.lastName + "," + this.email + "," + this.address + "," + this.city + "," + this.state + "," + this.zip + "," + this.country + "," + this.extra;
    }
}
