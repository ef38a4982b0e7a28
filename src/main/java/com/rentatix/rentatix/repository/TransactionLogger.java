/*
 * Logs the begin, commit and rollback of a SQLite transaction. Each line carries a serial number
 * from a process-wide atomic counter, so the lines of one transaction can be matched; only the
 * begin line includes the name.
 */
package com.rentatix.rentatix.repository;

import android.database.sqlite.SQLiteTransactionListener;

import com.rentatix.rentatix.application.ALog;

import java.util.concurrent.atomic.AtomicInteger;

public class TransactionLogger implements SQLiteTransactionListener
{
    private final static ALog log = new ALog("xact");
    private final static AtomicInteger serialNumberDispenser = new AtomicInteger(0);

    private final String transactionName;
    /**
     * Taken once per instance at construction; the first logger gets 0.
     */
    private final Integer serialNumber = serialNumberDispenser.getAndIncrement();

    public TransactionLogger(String transactionName)
    {
        this.transactionName = transactionName;
    }

    @Override
    public void onBegin()
    {
        log.info("transaction %1$s (%2$d) begin", transactionName, serialNumber);
    }

    @Override
    public void onCommit()
    {
        log.info("transaction %1$d commit", serialNumber);
    }

    @Override
    public void onRollback()
    {
        log.info("transaction %1$d rollback", serialNumber);
    }
}
