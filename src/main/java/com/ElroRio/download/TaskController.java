/*
 * Three no-argument commands for a task: finish, cancel and restart.
 */
package com.ElroRio.download;

public interface TaskController {
    void finish();

    void cancel();

    void restart();
}
