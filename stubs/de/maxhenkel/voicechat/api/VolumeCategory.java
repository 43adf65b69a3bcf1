// Stand-in for the voice chat API's VolumeCategory (the voice chat API is not served here).
package de.maxhenkel.voicechat.api;

public record VolumeCategory(String getId, String getName, String getDescription, int[][] getIcon) {

    public static final class Builder {
        private String id, name, description;
        private int[][] icon;

        public Builder setId(String id) { this.id = id; return this; }
        public Builder setName(String name) { this.name = name; return this; }
        public Builder setDescription(String description) { this.description = description; return this; }
        public Builder setIcon(int[][] icon) { this.icon = icon; return this; }

        /** Ids are 1-16 lower-case letters and underscores; an icon is 16×16. */
        public VolumeCategory build() {
            if (id == null || !id.matches("[a-z_]{1,16}")) throw new IllegalArgumentException("Invalid category id: " + id);
            if (name == null) throw new IllegalArgumentException("No category name");
            if (icon != null && (icon.length != 16 || java.util.Arrays.stream(icon).anyMatch(r -> r.length != 16))) {
                throw new IllegalArgumentException("Icon must be 16x16");
            }
            return new VolumeCategory(id, name, description, icon);
        }
    }
}
