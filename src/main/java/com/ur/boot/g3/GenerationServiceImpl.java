/*
 * Reports the G3 generation through the GenerationService interface the activator registers.
 */
package com.ur.boot.g3;

import com.ur.polyscope.platform.api.GenerationService;

public class GenerationServiceImpl implements GenerationService {

    @Override
    public Generation getGeneration() {
        return Generation.G3;
    }
}
