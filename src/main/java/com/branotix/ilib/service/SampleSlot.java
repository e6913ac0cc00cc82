package com.branotix.ilib.service;

/** A slot for the latest live sample of the daily activity diary. */
class SampleSlot {
}
