package com.ur.polyscope.platform.api;

/**
 * Tells other bundles which robot generation the running platform is.
 */
public interface GenerationService {

    enum Generation {
        G3
    }

    Generation getGeneration();
}
