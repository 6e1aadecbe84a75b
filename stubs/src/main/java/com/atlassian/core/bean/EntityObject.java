/* Stand-in for the Confluence host API: an entity with an id and dates. */
package com.atlassian.core.bean;

import java.util.Date;

public class EntityObject {
    private static long nextId = 1000;

    private long id = nextId++;
    private Date creationDate = new Date();
    private Date lastModificationDate = creationDate;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public Date getCreationDate() { return creationDate; }
    public void setCreationDate(Date date) { this.creationDate = date; }
    public Date getLastModificationDate() { return lastModificationDate; }
    public void setLastModificationDate(Date date) { this.lastModificationDate = date; }
}
