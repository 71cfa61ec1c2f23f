/*
 * Settings for P2ACharacter.controlConfig: a single allowRotate flag.
 */
package com.zalterix.chat.p2a.model;

public class CharacterControlConfig {
    public boolean allowRotate;
}
