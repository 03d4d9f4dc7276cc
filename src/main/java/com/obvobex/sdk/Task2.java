package com.obvobex.sdk;

/**
 * Allow using runnable as task.
 **/
interface Task2 extends Runnable {
}
