/*
 * Stand-in for the maker's library type of this name, which is not fetched here. It holds only
 * the members that the plugin calls; GradleProjectBuilder and GradleSettingsBuilder fill it from
 * the live Gradle model.
 */
package org.openrewrite.maven.tree;

public class MavenRepository {
    private final String id;
    private final String uri;
    private final boolean releases;
    private final boolean snapshots;
    private final boolean knownToExist;
    private final String username;
    private final String password;

    public MavenRepository(String id, String uri, boolean releases, boolean snapshots, boolean knownToExist,
                           String username, String password) {
        this.id = id;
        this.uri = uri;
        this.releases = releases;
        this.snapshots = snapshots;
        this.knownToExist = knownToExist;
        this.username = username;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public String getUri() {
        return uri;
    }

    public boolean getReleases() {
        return releases;
    }

    public boolean getSnapshots() {
        return snapshots;
    }

    public boolean isKnownToExist() {
        return knownToExist;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
