/*
 * Playback commands: jumping to either end, stepping, pausing, playing, changing speed and
 * seeking.
 */
package com.talvolin.completeviewnvr.enums;

public enum PlaybackAction { PlaybackActionFirst, PlaybackActionStepBack, PlaybackActionPause, PlaybackActionPlay,
                PlaybackActionStepForward, PlaybackActionLast, PlaybackActionChangeSpeed, PlaybackActionSeek }
