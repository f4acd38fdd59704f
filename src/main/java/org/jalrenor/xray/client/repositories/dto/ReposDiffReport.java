package org.jalrenor.xray.client.repositories.dto;

import java.util.List;

import lombok.Data;

/**
 * The repositories added to and removed from indexing.
 */
@Data
public class ReposDiffReport {
    private List<String> added;
    private List<String> removed;
}
