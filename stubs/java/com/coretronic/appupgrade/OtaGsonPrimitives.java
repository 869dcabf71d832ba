// Stand-in for the update server's reply model of the maker's update library
// (com.coretronic.appupgrade), which no registry here serves. Field names are the JSON keys.
// Written from this project's callers.
package com.coretronic.appupgrade;

import java.util.List;

/**
 * The update server's reply, read by Gson.
 */
public class OtaGsonPrimitives {

    private NameObj product;
    private NameObj firmware;
    private List<SoftwareObj> softwares;

    public NameObj getProduct() {
        return product;
    }

    public NameObj getFirmware() {
        return firmware;
    }

    public List<SoftwareObj> getSoftwares() {
        return softwares;
    }

    /**
     * A product or firmware entry; only its name is read.
     */
    public static class NameObj {
        private String name;

        public String getName() {
            return name;
        }
    }

    /**
     * One downloadable package.
     */
    public static class SoftwareObj {
        private String packageName;
        private String name;
        private String version;
        private long packageSize;
        private String checksum;
        private String uri;

        public String getPackageName() {
            return packageName;
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }

        public long getPackageSize() {
            return packageSize;
        }

        public String getChecksum() {
            return checksum;
        }

        public String getUri() {
            return uri;
        }
    }
}
