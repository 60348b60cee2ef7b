package prinodor.weathernightdockpro;

/**
 * The screen that the alarms and the power service open: the same dock screen, with the extras
 * ("autostart") it was given.
 */
public class WeatherServer extends FullscreenActivity {
}
