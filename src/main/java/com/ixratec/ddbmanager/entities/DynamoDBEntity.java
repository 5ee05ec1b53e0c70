package com.ixratec.ddbmanager.entities;

/**
 * Marker interface for entity classes.
 */
public interface DynamoDBEntity {

}
