/*
 * Sends the added and removed indexed repositories and returns a boolean result.
 */
package org.jalrenor.xray.client.repositories.events;

import org.jalrenor.xray.client.repositories.dto.ReposDiffReport;

public interface RepositoriesEventsHandler {
    boolean updateIndexedRepositories(ReposDiffReport diff);
}
