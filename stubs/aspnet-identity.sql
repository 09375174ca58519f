-- Sample ASP.NET Identity database for the SQL Server stand-in (SqlServerStandIn.java).
-- Made for this project; the passwords behind the hashes are listed in README.md.

CREATE TABLE AspNetUsers (
    Id NVARCHAR(128) NOT NULL PRIMARY KEY,
    Email NVARCHAR(256),
    EmailConfirmed BIT NOT NULL,
    PasswordHash NVARCHAR(MAX),
    SecurityStamp NVARCHAR(MAX),
    PhoneNumber NVARCHAR(MAX),
    PhoneNumberConfirmed BIT NOT NULL,
    TwoFactorEnabled BIT NOT NULL,
    LockoutEndDateUtc DATETIME,
    LockoutEnabled BIT NOT NULL,
    AccessFailedCount INT NOT NULL,
    UserName NVARCHAR(256) NOT NULL UNIQUE,
    Name NVARCHAR(256),
    CreatedAt DATETIME,
    UpdatedAt DATETIME,
    ImagePath NVARCHAR(512),
    ThumbnailPath NVARCHAR(512),
    DisplayName NVARCHAR(256),
    Avatar NVARCHAR(512),
    CompanyCode NVARCHAR(50),
    DefaultPassword NVARCHAR(256),
    CertificateDS NVARCHAR(MAX),
    PasswordChangedDate DATETIME
);

CREATE TABLE AspNetRoles (
    Id NVARCHAR(128) NOT NULL PRIMARY KEY,
    Name NVARCHAR(256) NOT NULL UNIQUE
);

CREATE TABLE AspNetUserRoles (
    UserId NVARCHAR(128) NOT NULL REFERENCES AspNetUsers (Id),
    RoleId NVARCHAR(128) NOT NULL REFERENCES AspNetRoles (Id),
    PRIMARY KEY (UserId, RoleId)
);

INSERT INTO AspNetUsers (Id, Email, EmailConfirmed, PasswordHash, SecurityStamp, PhoneNumber, PhoneNumberConfirmed,
    TwoFactorEnabled, LockoutEndDateUtc, LockoutEnabled, AccessFailedCount, UserName, Name, CreatedAt, UpdatedAt,
    ImagePath, ThumbnailPath, DisplayName, Avatar, CompanyCode, DefaultPassword, CertificateDS, PasswordChangedDate)
VALUES
('3f2b8c1e-6a4d-4e8f-9b1a-0c5d7e9f1a01', 'minh.nguyen@example.com', 1,
    'AK+vUQ0ESdmQik5fEPkfNUZkFEROG4JWSddXQv7SDwWysGZsjkIds9VLQJb8wBKMIQ==', 'a1c9e0d2', '+84 28 3822 0001', 1,
    0, NULL, 1, 0, '1000001', 'Nguyen Van Minh', '2024-03-01 08:30:00', '2025-01-15 10:00:00',
    '/images/users/1000001.png', '/images/users/thumbs/1000001.png', 'Minh Nguyen', 'avatars/1000001.png', 'DOF01',
    NULL, NULL, '2025-01-15 10:00:00'),
('7c41d2a9-0b3e-4f6a-8d2c-5e6f7a8b9c02', 'alice.tran@example.com', 1,
    'APTt5/uY91GKt+l1d8xeD+0/TDktNh15sZE+fecVfgI8WyIViHeqt154H8Quja3pBA==', 'b2d8f1e3', '+84 24 3936 0002', 1,
    0, NULL, 1, 0, 'alice.tran', 'Alice Mai Tran', '2024-05-12 09:15:00', NULL,
    '/images/users/alice.png', '/images/users/thumbs/alice.png', 'Alice Tran', 'avatars/alice.png', 'DOF02',
    NULL, NULL, '2024-11-02 16:45:00'),
('a9e5f3b7-2c1d-4b8e-9f0a-1b2c3d4e5f03', 'bob.le@example.com', 1,
    'AN4vYzAmT/GzOlPdRVuzTM8xb9zWIT8EsfF7V+i5/e4NTUbbgtuw7UaAs9DfVRWAnw==', 'c3e7a2f4', '+84 236 3821 0003', 0,
    0, NULL, 1, 0, 'bob.le', 'Bob Le', '2023-12-20 14:00:00', NULL,
    NULL, NULL, 'Bob Le', NULL, 'DOF01',
    NULL, NULL, NULL),
('d4c3b2a1-9e8f-4a7b-8c6d-5e4f3a2b1c04', 'carol.pham@example.com', 1,
    'AIZoVzD8/CX0t19WE153uCHXSeSYtjS/QX6pjSYpJV4VwPzlkPmNXelos7lAxWqeOw==', 'd4f6b3a5', '+84 28 3910 0004', 1,
    0, NULL, 1, 0, '1000002', 'Carol Thi Pham', '2025-02-03 07:45:00', NULL,
    NULL, NULL, NULL, NULL, 'DOF03',
    NULL, NULL, '2025-02-03 07:45:00'),
('e8f7a6b5-4c3d-4e2f-8a1b-0c9d8e7f6a05', 'dave@example.com', 0,
    'AJm/H39l/JtqIUppNYAmcIJAI3R5E1sBaOqZ/k6FjUBxwT1iHSdQTQy/VnmJ5kEm8g==', 'e5a4c2b6', NULL, 0,
    0, NULL, 0, 0, 'dave', 'Dave', '2025-06-30 12:00:00', NULL,
    NULL, NULL, NULL, NULL, NULL,
    NULL, NULL, NULL);

INSERT INTO AspNetRoles (Id, Name) VALUES
('r-0001', 'Administrator'),
('r-0002', 'Manager'),
('r-0003', 'Staff');

INSERT INTO AspNetUserRoles (UserId, RoleId) VALUES
('3f2b8c1e-6a4d-4e8f-9b1a-0c5d7e9f1a01', 'r-0001'),
('3f2b8c1e-6a4d-4e8f-9b1a-0c5d7e9f1a01', 'r-0003'),
('7c41d2a9-0b3e-4f6a-8d2c-5e6f7a8b9c02', 'r-0002'),
('a9e5f3b7-2c1d-4b8e-9f0a-1b2c3d4e5f03', 'r-0003'),
('d4c3b2a1-9e8f-4a7b-8c6d-5e4f3a2b1c04', 'r-0003');
