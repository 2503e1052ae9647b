package ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments;

/**
 * ProgramListLoader uses this interface for callback about parsing complete
 */
public interface IProgramsListLoader {
    /**
     * Receives the count returned by the programs parser; the loader passes -1 when the channel id
     * or date was missing.
     */
    void onProgramsListLoaded(Integer programsAddedCount);
}
