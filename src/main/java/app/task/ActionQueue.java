/*
 * Runs speech tasks one at a time in priority order, through a lazily created shared instance.
 * enqueue attaches a listener to each task, adds the task and calls runNext, which starts the head
 * task only when nothing is running. On success the busy flag is cleared and the next task starts.
 * On failure a cooldown task runs first, and the queue moves on only after it reports.
 */
package app.task;

import app.speech.queue.QueueTask;
import app.speech.queue.SpeechTask;
import app.speech.queue.Utterance;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * Класс для запуска задач в очереди
 */
public class ActionQueue {
  private static ActionQueue instance;
  private final PriorityQueue<SpeechTask> q;
  private boolean mBusy = false;

  private ActionQueue() {
    q = new PriorityQueue<>(10, new ActionComparator());
  }

  public static ActionQueue getInstance() {
    if (instance == null) {
      instance = new ActionQueue();
    }
    return instance;
  }

  private void startCooldown() {
    // The local q here is a QueueTask and shadows the queue field. The busy flag stays set until
    // the cooldown task reports, so no queued task starts during the cooldown.
    QueueTask q = new QueueTask(System.currentTimeMillis());
    q.enqueue(new Utterance(2, null, 1000));
    q.setListener(new SpeechTask.Listener() {
      @Override
      public void onSuccess() {
        mBusy = false;
        runNext();
      }

      @Override
      public void onFailure() {
        mBusy = false;
        runNext();
      }
    });
    q.execute();
  }

  private void runNext() {
    if (mBusy)
      return;
    if (q == null)
      return;
    if (q.size() > 0) {
      mBusy = true;
      SpeechTask nextCommand = q.poll();
      nextCommand.execute();
    }
  }

  public void enqueue(final SpeechTask task) {
    if (q == null)
      return;
    task.setListener(new SpeechTask.Listener() {
      @Override
      public void onSuccess() {
        mBusy = false;
        runNext();
      }

      @Override
      public void onFailure() {
        startCooldown();
      }
    });
    q.offer(task);
    runNext();
  }

  public void clear() {
    q.clear();
    mBusy = false;
    // Dropping the instance makes the next getInstance call build a fresh queue.
    instance = null;
  }

  public boolean hasPending() {
    return q.size() > 0 || mBusy;
  }

  /**
   * Компаратор для определения приоритета задач в очереди
   */
  private static class ActionComparator implements Comparator<SpeechTask> {
    @Override
    public int compare(SpeechTask lhs, SpeechTask rhs) {
      // Lower priority values run first, and equal priorities run in creation order. For example,
      // priority 1 runs before priority 2, and at equal priority a createdAt of 100 runs before
      // 200.
      if (lhs.getPriority() < rhs.getPriority()) {
        return -1;
      }
      else if (lhs.getPriority() == rhs.getPriority()) {  // совпадают
        if (lhs.getCreatedAt() < rhs.getCreatedAt()) {
          return -1;
        }
        else if (lhs.getCreatedAt() > rhs.getCreatedAt()) {
          return 1;
        }
        else return 0;
      }
      else if (lhs.getPriority() > rhs.getPriority()) {
        return 1;
      }
      else {
        return 0;
      }
    }
  }
}
