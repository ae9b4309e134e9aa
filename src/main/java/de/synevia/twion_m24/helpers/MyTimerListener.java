/*
 * Callback that MyTimer calls on its own thread after each elapsed interval.
 */
package de.synevia.twion_m24.helpers;

public interface MyTimerListener
{
    void timerExceeded();
}
