/*
 * Stand-in for the address class of the original product's geocoder client library (package
 * oracle.spatial.geocoder.client), which may not be fetched. Plain fields for the members this
 * project calls, plus the match result (coordinates, edge, side) that a geocoder fills in.
 */
package oracle.spatial.geocoder.client;

public class GeocoderAddress {
    private long id;
    private int nMultiMatch;
    private String matchMode;
    private String country;
    private String name;
    private String street;
    private String intersectingStreet;
    private String lastLine;
    private String builtUpArea;
    private String order1;
    private String order2;
    private String order8;
    private String postalCode;
    private String postalAddonCode;
    private String subArea;
    private String[] unformattedAddressLines;
    private long edgeId;
    private double percent;
    private String side;
    private double[] coordinates;
    private boolean matched;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getNMultiMatch() {
        return nMultiMatch;
    }

    public void setNMultiMatch(int nMultiMatch) {
        this.nMultiMatch = nMultiMatch;
    }

    public String getMatchMode() {
        return matchMode;
    }

    public void setMatchMode(String matchMode) {
        this.matchMode = matchMode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getIntersectingStreet() {
        return intersectingStreet;
    }

    public void setIntersectingStreet(String intersectingStreet) {
        this.intersectingStreet = intersectingStreet;
    }

    public String getLastLine() {
        return lastLine;
    }

    public void setLastLine(String lastLine) {
        this.lastLine = lastLine;
    }

    public String getBuiltUpArea() {
        return builtUpArea;
    }

    public void setBuiltUpArea(String builtUpArea) {
        this.builtUpArea = builtUpArea;
    }

    public String getOrder1() {
        return order1;
    }

    public void setOrder1(String order1) {
        this.order1 = order1;
    }

    public String getOrder2() {
        return order2;
    }

    public void setOrder2(String order2) {
        this.order2 = order2;
    }

    public String getOrder8() {
        return order8;
    }

    public void setOrder8(String order8) {
        this.order8 = order8;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getPostalAddonCode() {
        return postalAddonCode;
    }

    public void setPostalAddonCode(String postalAddonCode) {
        this.postalAddonCode = postalAddonCode;
    }

    public String getSubArea() {
        return subArea;
    }

    public void setSubArea(String subArea) {
        this.subArea = subArea;
    }

    public String[] getUnformattedAddressLines() {
        return unformattedAddressLines;
    }

    public void setUnformattedAddressLines(String[] unformattedAddressLines) {
        this.unformattedAddressLines = unformattedAddressLines;
    }

    public long getEdgeId() {
        return edgeId;
    }

    public void setEdgeId(long edgeId) {
        this.edgeId = edgeId;
    }

    public double getPercent() {
        return percent;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }

    public String getSide() {
        return side;
    }

    public void setSide(String side) {
        this.side = side;
    }

    /** {x (longitude), y (latitude)} of the match, null before a match. */
    public double[] getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(double x, double y) {
        this.coordinates = new double[] {x, y};
    }

    public boolean isMatched() {
        return matched;
    }

    public void setMatched(boolean matched) {
        this.matched = matched;
    }
}
