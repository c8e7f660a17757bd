/*
 * Selectable playback speeds, named by their suffix numbers from 50 to 400.
 */
package com.talvolin.completeviewnvr.enums;

public enum PlaybackSpeed { PlaybackSpeed50, PlaybackSpeed100, PlaybackSpeed150, PlaybackSpeed200, PlaybackSpeed400 }
