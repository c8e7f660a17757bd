/*
 * Direction for switching to the previous or next camera layout.
 */
package com.talvolin.completeviewnvr.enums;

public enum LayoutDirection { LayoutDirectionPreviousLayout, LayoutDirectionNextLayout }
