/*
 * Keeps the paths of up to ten downloaded audio files, newest first, and deletes the oldest file
 * when an eleventh arrives. download starts an AudioDownloadTask. When that task returns a
 * non-empty path, addPath records it and then passes it to the caller's callback.
 */
package app.task;

import app.server.AudioDownloadTask;
import app.session.TaxiState;

import com.quanenor.terminal.types.LabelCount;

import java.io.File;
import java.util.LinkedList;

public class FileCache {
  private static FileCache instance;
  private final LinkedList<String> paths;

  private FileCache() {
    paths = new LinkedList<>();
  }

  private void addPath(String path, PathCallback callback) {
    if (paths.size() >= 10) {
      deleteFile(paths.removeLast());
    }
    paths.addFirst(path);
    if (callback != null) {
      callback.onPath(path);
    }
  }

  public static FileCache getInstance() {
    if (instance == null) {
      instance = new FileCache();
    }
    return instance;
  }

  /**
   * Стартует задачу скачивания
   */
  public void download(final LabelCount labelCount, final PathCallback callback) {
      // No download starts when the count equals the base number, and the callback is then never
      // called.
      if (labelCount.count != TaxiState.instance.getBaseNumber()) {
        new AudioDownloadTask(labelCount.label, labelCount.count, new AudioDownloadTask.DownloadListener() {
          @Override
          public void onStart() {
          }

          @Override
          public void onFinished(String filePath) {
            if (filePath == null || filePath.equals("")) {
              return;
            }
            addPath(filePath, callback);
          }
        }).execute();
      }
  }

  /**
   * Удаляет все файлы из кэша
   */
  public void clearAll() {
    for (String path : paths) {
      deleteFile(path);
    }
    paths.clear();
  }

  /**
   * Missing files are skipped, so a path whose file was already removed elsewhere causes no error.
   */
  public void deleteFile(String path) {
    File file = new File(path);
    if (file.exists()) {
      file.delete();
    }
  }

  public interface PathCallback {
    void onPath(String path);
  }
}
