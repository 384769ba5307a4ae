/*
 * Collects optional query filters for the event store and turns them into a native
 * c42_event_criteria handle. Every field is a nullable wrapper, array or reference, and toNative
 * writes only the non-null ones, so a filter left unset causes no setter call on the native
 * criteria. Setters only store values: event type and class arrays are copied and file ids pass
 * through SafetyChecks. Nothing reaches native code until toNative builds a new criteria object.
 */
package com.renrilin.shared.engine;

import static com.renrilin.shared.engine.EventStoreJNA.*;

import com.renrilin.shared.engine.CoreEnums.EventClass;
import com.renrilin.shared.engine.CoreEnums.EventOrder;
import com.renrilin.shared.engine.CoreEnums.EventType;
import com.renrilin.shared.engine.EventStoreJNA.c42_event_criteria;

/**
 * Supply zero, one, or more fields; unspecified fields have no influence on the query.
 */
public class CoreEventCriteria
{
    /**
     * All fields start null, and null means the matching native setter is never called.
     */
    private Long                plan_uid;
    private byte[]              file_id;
    /**
     * The event timestamp bounds feed the native min/max timestamp setters, and the event uid
     * bounds feed the native min/max id setters.
     */
    private Long                min_event_ts;
    private Long                max_event_ts;
    private Long                min_event_uid;
    private Long                max_event_uid;
    private Long                min_file_last_modified_ts;
    private Long                max_file_last_modified_ts;
    private String              creator_uid;
    private EventType[]         event_types;
    private EventClass[]        event_classes;
    private Boolean             published;
    private Boolean             fulfilled;
    /**
     * Handed to c42_event_criteria_set_where unchanged by toNative.
     */
    private String              where;
    private EventOrder          order;
    /**
     * max_results and offset are forwarded only when set, each as a plain long.
     */
    private Long                max_results;
    private Long                offset;

    c42_event_criteria toNative()
    {
        // Each call creates a fresh native criteria and keeps no reference to it, so calling twice
        // gives two independent native objects.
        final c42_event_criteria criteria = EventStoreJNA.c42_event_criteria_create();
        if (this.plan_uid != null)
        {
            c42_event_criteria_set_plan_uid(criteria, this.plan_uid.longValue());
        }
        if (this.file_id != null)
        {
            EventStoreJNA.c42_event_criteria_set_file_id(criteria, this.file_id);
        }
        if (this.min_event_ts != null)
        {
            c42_event_criteria_set_min_timestamp(criteria, this.min_event_ts.longValue());
        }
        if (this.max_event_ts != null)
        {
            c42_event_criteria_set_max_timestamp(criteria, this.max_event_ts.longValue());
        }
        if (this.min_event_uid != null)
        {
            c42_event_criteria_set_min_id(criteria, this.min_event_uid.longValue());
        }
        if (this.max_event_uid != null)
        {
            c42_event_criteria_set_max_id(criteria, this.max_event_uid.longValue());
        }
        if (this.min_file_last_modified_ts != null)
        {
            c42_event_criteria_set_min_file_last_modified_ts(criteria, this.min_file_last_modified_ts.longValue());
        }
        if (this.max_file_last_modified_ts != null)
        {
            c42_event_criteria_set_max_file_last_modified_ts(criteria, this.max_file_last_modified_ts.longValue());
        }
        if (this.creator_uid != null)
        {
            c42_event_criteria_set_creator_uid(criteria, this.creator_uid);
        }
        if (this.event_types != null)
        {
            // Enums are flattened to their integer codes in array order and passed with an
            // explicit count; for example, three event types give a 3-element int array and a
            // count of 3. An empty array is still sent with count 0, unlike null, which skips the
            // filter. A null element throws NullPointerException at getValue().
            final int[] vals = new int[this.event_types.length];
            for (int i = 0; i < this.event_types.length; ++i)
            {
                vals[i] = this.event_types[i].getValue();
            }
            EventStoreJNA.c42_event_criteria_set_event_types(criteria, vals, vals.length);
        }
        if (this.event_classes != null)
        {
            // Same flattening as for event types, applied to event classes.
            final int[] vals = new int[this.event_classes.length];
            for (int i = 0; i < this.event_classes.length; ++i)
            {
                vals[i] = this.event_classes[i].getValue();
            }
            EventStoreJNA.c42_event_criteria_set_event_classes(criteria, vals, vals.length);
        }
        if (this.published != null)
        {
            c42_event_criteria_set_published(criteria, this.published.booleanValue());
        }
        if (this.fulfilled != null)
        {
            c42_event_criteria_set_fulfilled(criteria, this.fulfilled.booleanValue());
        }
        if (this.where != null)
        {
            c42_event_criteria_set_where(criteria, this.where);
        }
        if (this.order != null)
        {
            c42_event_criteria_set_order(criteria, this.order.getValue());
        }
        if (this.max_results != null)
        {
            c42_event_criteria_set_max_results(criteria, this.max_results.longValue());
        }
        if (this.offset != null)
        {
            c42_event_criteria_set_offset(criteria, this.offset.longValue());
        }
        return criteria;
    }

    public void setPlanUid(final Long planUid)
    {
        this.plan_uid = planUid;
    }

    public void setFileId(final byte[] fileId)
    {
        // Checked by SafetyChecks.validateNullableFileId, then stored as given without a copy.
        SafetyChecks.validateNullableFileId(fileId);
        this.file_id = fileId;
    }

    public void setMinEventTs(final Long minEventTs)
    {
        this.min_event_ts = minEventTs;
    }

    public void setMaxEventTs(final Long maxEventTs)
    {
        this.max_event_ts = maxEventTs;
    }

    public void setMinEventUid(final Long minEventUid)
    {
        this.min_event_uid = minEventUid;
    }

    public void setMaxEventUid(final Long maxEventUid)
    {
        this.max_event_uid = maxEventUid;
    }

    public void setMinFileLastModifiedTs(final Long minFileLastModifiedTs)
    {
        this.min_file_last_modified_ts = minFileLastModifiedTs;
    }

    public void setMaxFileLastModifiedTs(final Long maxFileLastModifiedTs)
    {
        this.max_file_last_modified_ts = maxFileLastModifiedTs;
    }

    public void setCreatorUid(final String creatorUid)
    {
        this.creator_uid = creatorUid;
    }

    public void setEventTypes(final EventType[] eventTypes)
    {
        // The array is copied, so later changes to the caller's array do not alter the criteria,
        // though the enum elements themselves are shared. A null argument throws
        // NullPointerException from clone().
        this.event_types = eventTypes.clone();
    }

    public void setEventClasses(final EventClass[] eventClasses)
    {
        // Copied the same way as the event types; a null argument likewise throws
        // NullPointerException from clone().
        this.event_classes = eventClasses.clone();
    }

    public void setPublished(final Boolean published)
    {
        this.published = published;
    }

    public void setFulfilled(final Boolean fulfilled)
    {
        this.fulfilled = fulfilled;
    }

    public void setWhere(final String where)
    {
        this.where = where;
    }

    public void setOrder(final EventOrder order)
    {
        this.order = order;
    }

    public void setMaxResults(final Long maxResults)
    {
        this.max_results = maxResults;
    }

    public void setOffset(final Long offset)
    {
        // Like every other setter here, passing null removes this setting from the next toNative
        // call.
        this.offset = offset;
    }
}
