package com.galderen.ai;

/**
 * Empty type with no members or state.
 */
public final class GalderenApplication_ComponentTreeDeps {
}
