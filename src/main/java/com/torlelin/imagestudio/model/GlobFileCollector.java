/*
 * File visitor for a Files.walkFileTree walk that gathers the absolute paths of every visited file
 * whose name matches a glob pattern.
 */
package com.torlelin.imagestudio.model;

import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

class GlobFileCollector extends SimpleFileVisitor<Path> {
    private PathMatcher matcher;
    private List<Path> matchedPaths = new ArrayList<>();

    public GlobFileCollector(String pattern) {
        matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
    }

    @Override
    public FileVisitResult visitFile(Path file,
                                     BasicFileAttributes attrs) {

        Path name = file.getFileName();

        // Only the last name element is tested, so "*.png" matches at any depth.
        if (matcher.matches(name)) {
            matchedPaths.add(file.toAbsolutePath());
        }

        return FileVisitResult.CONTINUE;
    }

    public List<Path> getMatchedPaths() {
        // The live list is returned, and it keeps growing if the visitor is reused for another
        // walk.
        return matchedPaths;
    }

    public boolean hasMatches() { return matchedPaths.size() > 0; }
}
