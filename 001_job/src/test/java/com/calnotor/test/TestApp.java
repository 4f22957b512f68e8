package com.calnotor.test;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Test application: 001_job's auto-configuration plus the beans a caller hands in.
 */
@SpringBootApplication
public class TestApp {
}
