/*
 * Holds the data for one app entry: display name, package and class names, an image int, a
 * position, install and subscribe state, support and module-status strings for two Android
 * versions, info text, an icon URL, a latest version and a nested run-configuration map. The
 * constructor sets five core fields and everything else is filled by setters afterwards. The
 * getters for the run configuration and latest version substitute defaults when their field is
 * null, so callers get a usable value.
 */
package com.quaveren.nicelock3;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AppDB {
    String name;
    String packagename;
    String classname;
    boolean install_status;
    int image;
    int casePosition;
    String drawableURL;
    String infoText;
    boolean subscribeStatus;
    String latestVersion;
    /**
     * Maps a string key to an inner string-to-string map; it starts empty but the setter can
     * replace it with null.
     */
    private Map<String, Map<String, String>> runConfig = new HashMap<>();
    public AppDB(String Name, String PackageName, String Classname, int IMAGE, int CasePosition) {
        name = Name;
        packagename = PackageName;
        classname = Classname;
        image = IMAGE;
        casePosition = CasePosition;
    }

    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }

    /**
     * Stores the caller's map reference as given, so later changes made by the caller show through
     * here.
     */
    public void setRunConfig(Map<String, Map<String, String>> runConfig) {
        this.runConfig = runConfig;
    }

    String getPackageName(){
        return packagename;
    }
    String getName() { return name;}
    String getClassname(){
        return classname;
    }
    public void setInstall_status(boolean status) {
        install_status = status;
    }
    boolean getInstall_status() {
        return install_status;
    }
    int getImage() {
        return image;
    }
    public void setImage(int image){
        this.image = image;
    }

    int getCasePosition() {
        return casePosition;
    }

    public void setInfoText(String Text) {
        infoText = Text;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setDrawableURL(String URL) {
        drawableURL = URL;
    }

    public String getDrawableURL() {
        return drawableURL;
    }

    public String getInfoText() {
        return infoText;
    }

    public boolean getSubscribeStatus() {
        return subscribeStatus;
    }

    public void setSubscribeStatus(boolean subscribeStatus) {
        this.subscribeStatus = subscribeStatus;
    }

    String a10support;
    public void setA10support(String a10support){
        this.a10support = a10support;
    }

    String moduleStatus;
    public void setModuleStatus(String moduleStatus){
        this.moduleStatus = moduleStatus;
    }

    public String getA10support(){
        return a10support;
    }

    public String getModuleStatus() { return moduleStatus; }

    String a11support;
    String moduleStatus11;

    public String getA11support(){
        return a11support;
    }
    public String getModuleStatus11() { return moduleStatus11; }
    public void setA11support(String a11support){
        this.a11support = a11support;
    }
    public void setModuleStatus11(String moduleStatus11){
        this.moduleStatus11 = moduleStatus11;
    }

    public Map<String, Map<String, String>> getRunConfig() {
        // A null map comes back as an immutable empty map, so callers can iterate without a null
        // check but cannot add entries to the result.
        if (runConfig == null) return Collections.emptyMap(); else return runConfig;
    }

    public String getLatestVersion() {
        // An unset version reads as the string "0" rather than null.
        if (latestVersion == null) return "0"; else return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }
}
