package app.device;

/**
 * Created once by LibcArchProbe's static block; it holds no state.
 */
public class ArchProbeInitializer {
}
