/*
 * Maps a named roster circle to the ROSTER_CIRCLE table. Unlike the active entities in this
 * package it keeps no session, so it is saved or deleted only through its DAO.
 */
package com.fenvotor.saltim.db;

import java.util.List;
import org.greenrobot.greendao.annotation.Convert;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A roster circle: a named set of member jids.
 */
@Entity(nameInDb = "ROSTER_CIRCLE")
public class Circle {

    @Id(autoincrement = true)
    private Long id;
    private String name;
    /**
     * StringListConverter stores the member list in one String column, so the list is read and
     * written as a whole, not as separate rows.
     */
    @Convert(converter = StringListConverter.class, columnType = String.class)
    private List<String> members;

    public Circle(Long id, String name, List<String> members) {
        this.id = id;
        this.name = name;
        this.members = members;
    }

    public Circle() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getMembers() {
        return this.members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

}
