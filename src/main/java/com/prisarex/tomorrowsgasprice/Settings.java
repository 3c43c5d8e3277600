package com.prisarex.tomorrowsgasprice;

/**
 * Declares no members. The configure menu passes it the widget id as an extra.
 */
public class Settings {
}
