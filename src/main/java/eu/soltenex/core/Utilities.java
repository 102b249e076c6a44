/*
 * Shared numeric settings: gravity, pulley diameter in metres, encoder resolutions, timer periods
 * in seconds, and drawing and velocity window counts. They are public static and not final, so any
 * code can change them at run time.
 */
package eu.soltenex.core;

public class Utilities {
    public static double Gravity = 9.81;
    public static double diametro_puleggia = 45e-3; // Convertito in metri invece che mm
    public static int risoluzione_encoder_lineare = 256;
    public static int risoluzione_encoder_rotatorio_default = 64;
    public static double risoluzione_timer_lineare = 1e-3;         	// 1ms
    public static double risoluzione_timer_rotatorio = 2e-3;       	// 2ms
    public static int skip_linear_draw_values = 10;
    public static int skip_isoinertial_draw_values = 1;
    public static int seconds_for_velocity = 10;
}
