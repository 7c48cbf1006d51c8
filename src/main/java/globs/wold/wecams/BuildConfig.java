package globs.wold.wecams;

/**
 * Автоматически сгенерированный класс. Не изменяйте вручную!
 */
public final class BuildConfig {
  public static final boolean DEBUG = true;
}
